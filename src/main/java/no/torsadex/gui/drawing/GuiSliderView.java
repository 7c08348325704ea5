package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.Slider;
import no.torsadex.smartly.utils.ResourceCache;

/**
 * Slider bar with one draggable knob. The value maps linearly from slider.minValue to
 * slider.maxValue along the bar, left to right, or bottom to top for a vertical slider. The value
 * is sent to the controller only when the knob is released.
 */
public class GuiSliderView extends GuiBaseView {
    private Slider slider;
    private SliderView sliderView;
    private Paint paint;
    private boolean dragging;
    private float dragValue;

    class SliderView extends View {
        private RectF rect = new RectF();

        SliderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            boolean vertical = slider.orientation == GuiElement.Orientation.Vertical;
            float value = dragging ? dragValue : slider.getFloatValue();
            int knobSize = getKnobSize(width, height);
            float pos = getPosition(value, width, height);
            float corner = Math.min(width, height) / 8.0f;

            // Background bar over the whole element
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF3B3B3B);
            rect.set(0, 0, width, height);
            canvas.drawRoundRect(rect, corner, corner, paint);

            // Fill from the minimum up to the knob
            if (!slider.noFill) {
                paint.setColor(0xFF67A3BC);
                if (vertical) {
                    rect.set(0, pos, width, height);
                } else {
                    rect.set(0, 0, pos, height);
                }
                canvas.drawRoundRect(rect, corner, corner, paint);
            }

            // The knob is centred on the value position
            paint.setColor(0xFFFFFFFF);
            if (vertical) {
                rect.set(0, pos - knobSize / 2, width, pos + knobSize / 2);
            } else {
                rect.set(pos - knobSize / 2, 0, pos + knobSize / 2, height);
            }
            canvas.drawRoundRect(rect, corner, corner, paint);

            // Label at the start, value at the end: left and right, or top and bottom
            int textColor = slider.textAttributes.textColor != 0 ? slider.textAttributes.textColor : 0xFFFFFFFF;
            paint.setColor(textColor);
            String valueText = String.format("%1.0f", value);
            int boxWidth = vertical ? width : width / 2 - knobSize;
            int boxHeight = vertical ? height / 2 - knobSize : height;
            if (slider.drawLabel) {
                paint.setTextSize(slider.textAttributes.getSuitableTextSize(slider.text, boxWidth, boxHeight));
                if (vertical) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(slider.text, width / 2.0f, -paint.ascent(), paint);
                } else {
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(slider.text, knobSize / 2.0f, (height - paint.ascent() - paint.descent()) / 2, paint);
                }
            }
            if (slider.drawValue) {
                paint.setTextSize(slider.textAttributes.getSuitableTextSize(valueText, boxWidth, boxHeight));
                if (vertical) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(valueText, width / 2.0f, height - paint.descent(), paint);
                } else {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(valueText, width - knobSize / 2.0f, (height - paint.ascent() - paint.descent()) / 2, paint);
                }
            }
        }
    }

    public GuiSliderView(Slider slider) {
        this.slider = slider;
        guiBase = slider;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.BOLD));

        sliderView = new SliderView(Global.getContext());
        sliderView.setOnTouchListener(this);
        contentView = sliderView;
    }

    @Override
    public void doFormattingForGuiState(GuiState state) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                dragValue = getValueAt(view, event);
                GuiState pressedState = slider.getGuiStateForStateType(GuiState.StateType.Pressed);
                if (pressedState != null) {
                    slider.doActionsForState(pressedState, true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragValue = getValueAt(view, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float value = getValueAt(view, event);
                    // Soft snapping rounds the value to a whole step only on release.
                    if (slider.snap == Slider.SnapType.SOFT) {
                        value = Math.round(value);
                    }
                    // The value reaches the element and the controller only on release, before
                    // the Release actions run.
                    slider.setFloatValue(value);
                    slider.sendCommand(new ControllerCommand("set_value", slider.matchId, String.format("%1.0f", value)));
                    GuiState releaseState = slider.getGuiStateForStateType(GuiState.StateType.Release);
                    if (releaseState != null) {
                        slider.doActionsForState(releaseState, true);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancelling drops the drag without sending its value.
                dragging = false;
                break;
        }
        view.invalidate();
        // Consumes every event so this view keeps receiving the MOVE and UP events of the gesture.
        return true;
    }

    /**
     * The knob is half as long as the bar is thick, so with h 60 it is 30 px wide.
     */
    private int getKnobSize(int width, int height) {
        return Math.max(2, (slider.orientation == GuiElement.Orientation.Vertical ? width : height) / 2);
    }

    /**
     * Pixel position of the knob centre for a value. The usable track is shortened by a knob
     * size so the knob stays inside the element at both ends.
     */
    private float getPosition(float value, int width, int height) {
        float range = slider.maxValue - slider.minValue;
        float fraction = range == 0 ? 0 : Utils.clamp((value - slider.minValue) / range, 0.0f, 1.0f);
        int knobSize = getKnobSize(width, height);
        if (slider.orientation == GuiElement.Orientation.Vertical) {
            return height - knobSize / 2.0f - fraction * (height - knobSize);
        }
        return knobSize / 2.0f + fraction * (width - knobSize);
    }

    /**
     * The value under the pointer, clamped to minValue..maxValue. Hard snapping rounds it to whole
     * steps already while dragging.
     */
    private float getValueAt(View view, MotionEvent event) {
        int width = view.getWidth();
        int height = view.getHeight();
        int knobSize = getKnobSize(width, height);
        float fraction;
        if (slider.orientation == GuiElement.Orientation.Vertical) {
            fraction = (height - knobSize / 2.0f - event.getY()) / Math.max(1, height - knobSize);
        } else {
            fraction = (event.getX() - knobSize / 2.0f) / Math.max(1, width - knobSize);
        }
        fraction = Utils.clamp(fraction, 0.0f, 1.0f);
        float value = slider.minValue + fraction * (slider.maxValue - slider.minValue);
        if (slider.snap == Slider.SnapType.HARD) {
            value = Math.round(value);
        }
        return value;
    }
}
