/*
 * Builds the view for a panel: a RelativeLayout that holds its children, wrapped in scroll views
 * whenever a child reaches past the panel's own size. An optional background image is added to the
 * layout, and a background color is chosen from the panel's color and type.
 */
package no.torsadex.gui.drawing;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiPanel;

public class PanelView extends ContainerView {


	public PanelView(GuiPanel guiPanel) {
		guiBase=guiPanel;
		//ScrollView: View will scroll vertically.
		//HorisontalScrollView: Views will scroll horizontally.
		int maxWidth = guiBase.w;
		int maxHeight = guiBase.h;

		// The extent is the larger of the panel's own size and each child's far edge; width 300
		// with a child at x 250 and width 100 gives 350, which turns on horizontal scrolling.
		for (GuiBase base : guiBase.childElementList) {
			maxWidth = Math.max(maxWidth, base.x + base.w);
			maxHeight = Math.max(maxHeight, base.y + base.h);
		}

		boolean isHorizontalScrolling = maxWidth > guiBase.w;
		boolean isVerticalScrolling = maxHeight > guiBase.h;

		setViewGroup(new RelativeLayout(Global.getContext()));
		getViewGroup().setOnTouchListener(this); // Handle touch if user taps outside a subelement

		// The scroll views wrap the view group

		if (isHorizontalScrolling || isVerticalScrolling) {
			FrameLayout layout = null;
			if (isVerticalScrolling) {
				layout = new ScrollView(Global.getContext());
				ScrollView sv = (ScrollView) layout;
				sv.setHorizontalFadingEdgeEnabled(false);
			}

			FrameLayout newLayout = layout;
			// When both directions scroll, a ScrollView wraps a HorizontalScrollView that wraps
			// the view group, and the outer ScrollView becomes the content view.
			if (isHorizontalScrolling) {
				newLayout = new HorizontalScrollView(Global.getContext());
				HorizontalScrollView sv = (HorizontalScrollView) newLayout;
				sv.setVerticalFadingEdgeEnabled(false);
				sv.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
				sv.setHorizontalScrollBarEnabled(false);
				sv.addView(getViewGroup());
				if (isVerticalScrolling) {
					layout.addView(newLayout);
					newLayout = layout;
				}
			} else {
				layout.addView(getViewGroup());
			}
			contentView = newLayout;
		} else {
			contentView = getViewGroup();
		}

		// Background image behind the children
		if (!TextUtils.isEmpty(guiPanel.backgroundImageName)) {
			// Added at construction so it is the view group's first child and is drawn beneath
			// views added later.
			backgroundView = new GuiImageView(this, guiPanel.root.getGuiActivity(), guiPanel.backgroundImageName, 0, 0, guiPanel.w, guiPanel.h);
			getViewGroup().addView(backgroundView.imageView, backgroundView.getLayoutParams());
		}

		if (Debugger.scopeEnabled("guiinfo")) {
			getViewGroup().setBackgroundColor(0x5500AAAA);
		}


		int panelColor;

		// Set default background color if appropriate
		if ((guiPanel.backgroundColor != 0 ||
				guiPanel.panelType == GuiPanel.EnumGuiPanelType.NORMAL ||
				guiPanel.panelType == GuiPanel.EnumGuiPanelType.ONECHILD)){
			// Panels with a color, or of type NORMAL or ONECHILD, use backgroundColor even when it
			// is 0, which is transparent; other types fall back to black.
			panelColor = guiPanel.backgroundColor;
		} else {
			// Default to black
			panelColor = Color.BLACK;
		}

		// Applied to the outermost view, so a wrapping scroll view carries the color.
		contentView.setBackgroundColor(panelColor);
	}
}
