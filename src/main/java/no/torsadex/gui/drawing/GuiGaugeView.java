package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.Gauge;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.utils.ResourceCache;

/**
 * Round gauge showing the element value as an arc from gauge.minValue to gauge.maxValue, with the
 * value and unit in the middle. It only displays; it takes no input of its own.
 */
public class GuiGaugeView extends GuiBaseView {
    /**
     * The scale opens at the bottom: it starts at 135 degrees (lower left) and sweeps 270 degrees
     * clockwise to the lower right.
     */
    private static final float START_ANGLE = 135.0f;
    private static final float SWEEP_ANGLE = 270.0f;

    private Gauge gauge;
    private GaugeView gaugeView;
    private Paint paint;

    class GaugeView extends View {
        private RectF rect = new RectF();

        GaugeView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            int size = Math.min(width, height);
            if (size <= 0) {
                return;
            }
            float strokeWidth = size / 8.0f;
            float left = (width - size) / 2.0f + strokeWidth / 2;
            float top = (height - size) / 2.0f + strokeWidth / 2;
            rect.set(left, top, left + size - strokeWidth, top + size - strokeWidth);

            float value = gauge.getFloatValue();
            float range = gauge.maxValue - gauge.minValue;
            float fraction = range == 0 ? 0 : Utils.clamp((value - gauge.minValue) / range, 0.0f, 1.0f);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(0xFF3B3B3B);
            canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, paint);
            if (fraction > 0) {
                paint.setColor(0xFF67A3BC);
                canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * fraction, false, paint);
            }

            // Value and unit in the middle, e.g. "21 °C"; the range ends below the opening.
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            int textColor = gauge.textAttributes.textColor != 0 ? gauge.textAttributes.textColor : 0xFFFFFFFF;
            paint.setColor(textColor);
            String valueText = String.format("%1.0f", value);
            if (gauge.unit != null && gauge.unit.length() > 0) {
                valueText += " " + gauge.unit;
            }
            int innerSize = (int) (size - 2 * strokeWidth);
            paint.setTextSize(gauge.textAttributes.getSuitableTextSize(valueText, innerSize * 3 / 4, innerSize / 3));
            canvas.drawText(valueText, width / 2.0f, (height - paint.ascent() - paint.descent()) / 2, paint);

            paint.setTextSize(strokeWidth);
            float y = rect.bottom + strokeWidth / 2;
            canvas.drawText(String.format("%1.0f", gauge.minValue), width / 2.0f - size / 4.0f, y, paint);
            canvas.drawText(String.format("%1.0f", gauge.maxValue), width / 2.0f + size / 4.0f, y, paint);
        }
    }

    public GuiGaugeView(Gauge gauge) {
        this.gauge = gauge;
        guiBase = gauge;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.BOLD));

        gaugeView = new GaugeView(Global.getContext());
        gaugeView.setOnTouchListener(this);
        contentView = gaugeView;
    }

    @Override
    public void doFormattingForGuiState(GuiState state) {
    }
}
