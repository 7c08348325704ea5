/*
 * Draws a horizontal temperature slider for a HeatScene: a gradient track with one tick per
 * degree, min and max labels, and one draggable knob per Scene state showing its label and value.
 * The constructor sizes the knobs, track and ticks from the scene's width and height, then builds
 * the knobs. On each frame, ThermostatView moves the knobs to the scene's current values and
 * highlights the scene's current knob. A touch picks the topmost knob and drags it in whole
 * degrees. On release the knob's value is written to the scene and any Release state's actions
 * run. knobsByValue and knobsDrawOrder hold the same knobs and are shared by drawing, touch
 * handling and setActiveSlider.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.HeatScene;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiHeatSceneView extends GuiBaseView {
    /**
     * A knob's position in this list equals its index, which is the match value of its Scene
     * state, so scene.currentArrayIndex, setActiveSlider's argument and knob.index all address the
     * same knob.
     */
    private List<SliderKnob> knobsByValue;
    /**
     * The same knobs, ordered front to back. onDraw paints from the end so the first knob is on
     * top, and onTouch tests from the start so the topmost knob wins a press.
     */
    private List<SliderKnob> knobsDrawOrder;
    private Paint paint;
    private HeatScene scene;
    private ThermostatView thermostatView;
    int sliderWidth;
    private BitmapDrawable selectedKnobImage;
    private BitmapDrawable unselectedKnobImage;
    int knobWidth;
    int knobHeight;
    int sliderStart;
    int sliderLength;
    int sliderPadding;
    int tickSize;


    class ThermostatView extends View {
        private GradientDrawable trackDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF050505, 0xFF3B3B3B});
        private GradientDrawable sliderDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFF67A3BC, 0xFFFFF843, 0xFFC9330E});
        private GradientDrawable overlayDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x7FFFFFFF, 0x0});
        /**
         * Evaluated when the constructor creates this view, after tickSize is set. The size fits
         * the label "00°C" into half the scene width and one tick height.
         */
        private float textSize = scene.textAttributes.getSuitableTextSize("00°C", scene.w / 2, tickSize);
        private int lastSceneIndex = -1;

        ThermostatView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Highlights the knob the scene reports as current whenever that index changes, the first
            // draw included, when the scene has that knob.
            int sceneIndex = scene.currentArrayIndex;
            if (sceneIndex != lastSceneIndex && sceneIndex < knobsByValue.size()) {
                setActiveSlider(sceneIndex);
                lastSceneIndex = sceneIndex;
            }

            // The track's top sits two tick heights plus one text height above the bottom. Below
            // it come the track band (one tick high), the ticks (at most one tick long) and the
            // min/max labels, whose baseline is the bottom edge.
            int y = getHeight() - tickSize * 2 - (int) textSize;
            trackDrawable.setBounds(sliderStart, y, sliderStart + sliderWidth, y + tickSize);
            trackDrawable.setCornerRadius(tickSize / 2);
            trackDrawable.draw(canvas);
            // The colour gradient is inset by sliderPadding inside the dark band, so it spans
            // exactly sliderLength pixels, the span that knob positions map onto.
            sliderDrawable.setBounds(sliderStart + sliderPadding, y + sliderPadding, sliderStart + sliderPadding + sliderLength, y + tickSize - sliderPadding);
            sliderDrawable.setCornerRadius(tickSize / 4);
            sliderDrawable.draw(canvas);
            overlayDrawable.setBounds(sliderStart + sliderPadding, y + sliderPadding, sliderStart + sliderPadding + sliderLength, y + tickSize - sliderPadding);
            overlayDrawable.setCornerRadius(tickSize / 4);
            overlayDrawable.draw(canvas);

            float x1;
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(1);
            // One tick per degree, tempRange + 1 in all counting both ends. Every fifth tick is a
            // full tickSize long and the others are half that.
            for (int i = 0; i <= scene.tempRange; i++) {
                x1 = (int) (sliderStart + sliderPadding + sliderLength * i / scene.tempRange);
                float y2 = y + tickSize + (i % 5 == 0 ? tickSize : tickSize / 2);
                canvas.drawLine(x1, y + tickSize, x1, y2, paint);
            }

            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("%1.0f°C", scene.minTemp), 0.0f, getHeight(), paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("%1.0f°C", scene.maxTemp), getWidth(), getHeight(), paint);


            // Drawn from the end of knobsDrawOrder so the first, active knob is painted last and
            // lies on top.
            for (int i = knobsDrawOrder.size() - 1; i >= 0; i--) {
                SliderKnob knob = knobsDrawOrder.get(i);
                if (knob != null) {
                    // The knob's bottom edge rests on the middle of the track band.
                    knob.setY(y + tickSize / 2 - knobHeight);
                    float currentValue = scene.getFloatValue(knob.index);
                    // The knob follows the scene only when the scene's value changes. During a
                    // drag the dragged position is therefore kept until release writes it to the
                    // scene.
                    if (currentValue != knob.lastValue) {
                        knob.setValue(currentValue);
                        knob.lastValue = currentValue;
                    }

                    // Float.MIN_VALUE marks a knob that has no value yet, and such a knob is not
                    // drawn.
                    if (knob.value != Float.MIN_VALUE) {
                        knob.image.setBounds(knob.x - knobWidth / 2, knob.y, knob.x + knobWidth / 2, knob.y + knobHeight);
                        knob.image.draw(canvas);
                        knob.paint.setTextAlign(Paint.Align.CENTER);
                        knob.paint.setColor(0xFFFFFFFF);
                        // The state's label goes above the knob at half the value's text size,
                        // capped at knob.y so it fits in the space above the knob.
                        knob.paint.setTextSize(Math.min(knob.y, knob.textSize / 2));
                        canvas.drawText(knob.label, knob.x, knob.y - knob.paint.descent(), knob.paint);
                        knob.paint.setColor(knob.textColor);
                        knob.paint.setTextSize(knob.textSize);
                        // The value, in whole degrees, is drawn inside the knob, with the top of
                        // its text a third of the text size below the knob's top edge.
                        canvas.drawText(String.format("%1.0f°", knob.value), knob.x, knob.y + knob.textSize / 3 - knob.paint.ascent(), knob.paint);
                    }
                }
            }
        }
    }

    /**
     * One draggable marker per Scene state. x is its centre in view pixels and value is the
     * temperature it shows.
     */
    class SliderKnob {
        int index;
        String label;
        float value = Float.MIN_VALUE;
        float lastValue = Float.MIN_VALUE;
        int x;
        int y;
        BitmapDrawable image;
        int pointerOffset;
        int textColor;
        float textSize;
        Paint paint;

        /**
         * Needs the knob images, knobWidth and knobHeight to be set first. The font size starts at
         * a third of the knob height and drops by one pixel until "000°" fits the knob width,
         * stopping near a tenth of the height. For example, knobHeight 60 starts at 20 and ends no
         * lower than 6.
         */
        SliderKnob(String label, int index) {
            super();
            this.label = label;
            this.index = index;
            image = unselectedKnobImage;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.BOLD));
            textSize = knobHeight / 3.0f;
            for (; textSize > knobHeight / 10.0f; textSize--) {
                paint.setTextSize(textSize);
                if (paint.measureText("000°") <= knobWidth) {
                    break;
                }
            }
        }

        /**
         * Black text on the selected image, grey text on the unselected one.
         */
        void setActive(boolean active) {
            image = active ? selectedKnobImage : unselectedKnobImage;
            textColor = active ? 0xFF000000 : 0xFF666666;
        }

        /**
         * Maps a temperature to x along the inner track: minTemp lands at sliderStart +
         * sliderPadding, and minTemp + tempRange lands sliderLength further right. For example,
         * minTemp 5, tempRange 20 and sliderLength 400 put 15 degrees 200 pixels in.
         */
        void setValue(float value) {

            this.value = value;
            x = sliderStart + sliderPadding + (int) ((value - scene.minTemp) * sliderLength / scene.tempRange);
        }

        /**
         * Clamps a pointer position to the inner track, converts it back to a temperature rounded
         * to a whole number and passes that to setValue. The knob therefore snaps to the exact
         * position of that degree.
         */
        void setX(int x) {
            x = Utils.clamp(x, sliderStart + sliderPadding, sliderStart + sliderPadding + sliderLength);
            float value = Math.round((x - sliderStart - sliderPadding) * scene.tempRange / sliderLength + scene.minTemp);
            setValue(value);
        }

        void setY(int y) {
            this.y = y;
        }

        int getPointerOffset() {
            return pointerOffset;
        }
    }

    /**
     * The knob being dragged between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; null when there
     * is none.
     */
    private SliderKnob pressedKnob;

    public GuiHeatSceneView(HeatScene heatScene) {
        scene = heatScene;
        guiBase = heatScene;

        knobsByValue = new ArrayList<SliderKnob>();
        knobsDrawOrder = new ArrayList<SliderKnob>();

        // Knob width is an eighth of the scene width, and its height follows the image's aspect
        // ratio. If that height exceeds half the scene height, it is capped there and the width is
        // scaled to match. For example, a 400-wide scene with a 100x150 image gives 50x75, which
        // becomes 40x60 when the scene height is 120.
        knobWidth = getKnobWidth(scene);
        selectedKnobImage = ResourceCache.getInstance().getBitmapDrawable(R.drawable.heatscene_knob_selected);
        unselectedKnobImage = ResourceCache.getInstance().getBitmapDrawable(R.drawable.heatscene_knob_unselected);
        knobHeight = selectedKnobImage.getIntrinsicHeight() * knobWidth / selectedKnobImage.getIntrinsicWidth();
        if (knobHeight > scene.h/2) {
            knobHeight = scene.h/2;
            knobWidth = selectedKnobImage.getIntrinsicWidth() * knobHeight / selectedKnobImage.getIntrinsicHeight();
        }
        sliderWidth = getScaleWidth(scene);
        // Ticks are no larger than a third of the height left under the knob, nor than five
        // percent of the width.
        tickSize = (int)Math.min((heatScene.h - knobHeight) / 3, heatScene.w * 0.05);
        // Padding is 5/17 of the tick size rounded up, and at least 1. For example, tickSize 10
        // gives 3.
        sliderPadding = Math.max(1, (tickSize * 5 + 16) / 17);
        // The inner track starts half a knob width from the left edge and ends the same distance
        // from the right, so a knob at either end still fits in the view.
        sliderStart = knobWidth / 2 - sliderPadding;
        sliderWidth = heatScene.w - 2 * sliderStart;
        sliderLength = sliderWidth - 2 * sliderPadding;
        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.BOLD));
        paint.setAntiAlias(true);

        // Each Scene state becomes a knob whose index is its match value, which must parse as an
        // int. add(value, knob) throws unless the value is at most the number of knobs added
        // before it, as with states numbered 0, 1, 2 in list order.
        for (GuiState state: scene.stateList) {
            if (state.stateType == GuiState.StateType.Scene) {
                int value = Integer.parseInt(state.matchValue);
                SliderKnob knob = new SliderKnob(state.text, value);
                knobsByValue.add(value, knob);
                knobsDrawOrder.add(knob);
            }
        }

        // Created last because its field initialisers read tickSize and the scene's text
        // attributes. It sends its touches to onTouch.
        thermostatView = new ThermostatView(Global.getContext());

        thermostatView.setOnTouchListener(this);
        contentView = thermostatView;
    }

    @Override
    public void doFormattingForGuiState(GuiState state) {
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture, and it
     * redraws after each event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedKnob = null;
                for (SliderKnob knob : knobsDrawOrder) {
                    // The offset between the finger and the knob centre, kept so that dragging
                    // does not make the knob jump to the finger.
                    knob.pointerOffset = x - knob.x;
                    // Shifting x by half a knob width makes the test equivalent to x lying within
                    // knob.x ± knobWidth/2, the drawn bounds. For example, knob.x 100 and
                    // knobWidth 40 accept x from 80 to 120.
                    int left = x + knobWidth / 2;
                    boolean clicked = left >= knob.x && left <= knob.x + knobWidth && y >= knob.y && y <= knob.y + knobHeight;
                    if (clicked) {
                        pressedKnob = knob;
                        break;
                    }
                }
                if (pressedKnob != null) {
                    GuiState state = scene.getGuiStateForStateType(GuiState.StateType.Pressed);
                    // Without a Pressed state the knob can still be dragged, but it is not made
                    // active.
                    if (state != null) {
                        scene.doActionsForState(state, true);
                        setActiveSlider(knobsByValue.indexOf(pressedKnob));
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedKnob != null) {
                    pressedKnob.setX(x - pressedKnob.getPointerOffset());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedKnob != null) {
                    // Only release writes the dragged value to the scene. The next draw sees the
                    // scene value differ from lastValue and records it.
                    scene.setFloatValue(pressedKnob.index, pressedKnob.value);
                    GuiState state = scene.getGuiStateForStateType(GuiState.StateType.Release);
                    if (state != null) {
                        scene.doActionsForState(state, true);
                        setActiveSlider(knobsByValue.indexOf(pressedKnob));
                    }
                }
                pressedKnob = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancelling drops the drag without writing its value to the scene, and the knob
                // goes back to the scene's value.
                if (pressedKnob != null) {
                    pressedKnob.setValue(pressedKnob.lastValue);
                }
                pressedKnob = null;
                break;
        }
        view.invalidate();
        return true;
    }

    /**
     * The index is a position in knobsByValue. The method deactivates every knob, activates this
     * one and moves it to the front of the draw order, so it is painted on top and hit first.
     */
    private void setActiveSlider(int index) {
        for (SliderKnob knob : knobsByValue) {
            knob.setActive(false);
        }
        SliderKnob thisKnob = knobsByValue.get(index);
        thisKnob.setActive(true);
        int order = knobsDrawOrder.indexOf(thisKnob);
        if (order > 0) {
            knobsDrawOrder.remove(thisKnob);
            knobsDrawOrder.add(0, thisKnob);
        }
    }

    public static int getScaleWidth(GuiElement element) {
        return element.w;
    }

    /**
     * Used by the constructor as the starting knob width, before the height cap can shrink it.
     */
    public static int getKnobWidth(GuiElement element) {
        return element.w / 8;
    }
}
