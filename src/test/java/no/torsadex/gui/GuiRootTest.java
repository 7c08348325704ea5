/*
 * Checks how a project's GUI is built and navigated. The test logs in, picks the first project and
 * opens the GUI. Each element id must map to the matching drawing view class, and images must show
 * the expected centre colours. Goto actions and swipes are made with stroke, and the page shown
 * afterwards is checked with shown. A vertical label must fit without an ellipsis, before and
 * after a text change. The second test asks the resource cache for a missing image without a size.
 */
package no.torsadex.gui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import no.torsadex.activities.Gui2Activity;
import no.torsadex.activities.GuiStandInTest;
import no.torsadex.activities.ProjectSelectionActivity;
import no.torsadex.gui.drawing.ButtonView;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiDateTimeView;
import no.torsadex.gui.drawing.GuiGaugeView;
import no.torsadex.gui.drawing.GuiHeatSceneView;
import no.torsadex.gui.drawing.GuiSliderView;
import no.torsadex.gui.drawing.GuiTextView;
import no.torsadex.gui.drawing.GuiWeekTimerView;
import no.torsadex.gui.drawing.PagerView;
import no.torsadex.gui.drawing.PanelView;
import no.torsadex.smartly.utils.ResourceCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuiRootTest extends GuiStandInTest {

    /**
     * Set by each test before view, shown or stroke is used.
     */
    private Gui2Activity gui;

    private GuiBaseView view(String id) {
        // The id must exist, since the found element is dereferenced directly.
        return gui.getRoot().findGuiBaseWithId(id).guiBaseView;
    }

    private boolean shown(String id) {
        // isShown is true only when the content view and all its ancestors are visible and
        // attached, so a view on a hidden page reads as not shown.
        return view(id) != null && view(id).getContentView().isShown();
    }

    /** The colour in the middle of the image an element shows. */
    private static int middle(ImageView image) {
        // The drawable must be a BitmapDrawable; for a 100 × 40 bitmap the pixel read is (50, 20).
        android.graphics.Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A finger put down on the element at x, moved to toX and lifted, 20 ms a step. */
    private void stroke(String id, float x, float toX) {
        // Sends down at x, move at the midpoint and up at toX, 0, 20 and 40 ms after down, all at
        // y 40. From 500 to 100 the points are 500, 300 and 100, and equal x and toX make a tap.
        View view = view(id).getContentView();
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, actions[i], x + (toX - x) * i / 2, 40, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void pagesGroupsPanelsAndElementsShowAndGotoActionsAndSwipesMoveBetweenPages() throws Exception {
        ProjectSelectionActivity projects = logIn();
        tap(projectList(projects), 0);
        gui = openGui(projects);
        assertTrue(view("btn_light") instanceof ButtonView);
        assertTrue(view("txt_title") instanceof GuiTextView);
        assertTrue(view("dt_wake") instanceof GuiDateTimeView);
        assertTrue(view("sld_dimmer") instanceof GuiSliderView);
        assertTrue(view("gauge_power") instanceof GuiGaugeView);
        assertTrue(view("pnl_status") instanceof PanelView);
        assertTrue(view("pnl_scenes") instanceof PagerView);
        assertTrue(shown("txt_morning"));
        assertEquals(0xFF00B478, middle(view("img_bar").iconView.imageView));
        assertEquals(0xFF3CB4E6, middle(view("img_logo").iconView.imageView));

        // Equal start and end make this a tap that follows the button's goto action.
        stroke("btn_climate", 20, 20);
        assertTrue(view("hs_living") instanceof GuiHeatSceneView);
        assertTrue(view("wt_heat") instanceof GuiWeekTimerView);
        assertTrue(shown("wt_heat"));
        assertFalse(shown("btn_light"));
        stroke("btn_back", 20, 20);
        assertTrue(shown("btn_light"));
        stroke("btn_garden", 20, 20);
        assertTrue(shown("txt_garden"));
        // In a panel without a size, placed as on the page; a vertical label laid out along its height, as is a new text
        assertEquals(gui.getRoot().findGuiBaseWithId("txt_garden").x, gui.getRoot().findGuiBaseWithId("txt_beds").x);
        TextView hedge = (TextView) ((ViewGroup) view("txt_hedge").getContentView()).getChildAt(0);
        // Idling 50 ms lets the posted layout run, so the label has a Layout to query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // No ellipsis on the first line means the whole text fits along the label.
        assertEquals(0, hedge.getLayout().getEllipsisCount(0));
        view("txt_hedge").setText("Hedge along the old road");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0, hedge.getLayout().getEllipsisCount(0));
        stroke("btn_garden_back", 20, 20);
        assertTrue(shown("btn_light"));

        // A leftward swipe from home shows the climate page, and the rightward one below returns.
        stroke("p_home", 500, 100);
        assertTrue(shown("wt_heat"));
        stroke("p_climate", 100, 500);
        assertTrue(shown("btn_light"));
    }

    @Test
    public void missingImageAskedForWithoutASizeGetsAPlaceholder() throws Exception {
        ProjectSelectionActivity projects = logIn();
        tap(projectList(projects), 0);
        gui = openGui(projects);
        // Both a zero size and a width of −1 with a height of 40 must still give a drawable for a
        // file that does not exist.
        assertNotNull(ResourceCache.getInstance().getBitmapDrawable("missing.png", 0, 0, null));
        assertNotNull(ResourceCache.getInstance().getBitmapDrawable("missing.png", -1, 40, null));
    }
}
