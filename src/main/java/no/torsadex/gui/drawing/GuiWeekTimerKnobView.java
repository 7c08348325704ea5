/*
 * Draws one knob on a week timer's timeline and hit-tests touches on it. Its position and look
 * come from the KnobGroup and the owning GuiWeekTimerView. updateKnob maps the group's minute to
 * an x coordinate and takes the background image and label from the state for the group's scene.
 * draw paints the background centred on xPosition, with the label and the time as text.
 */
package no.torsadex.gui.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import no.torsadex.gui.GuiState;
import no.torsadex.gui.WeekTimer;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiWeekTimerKnobView {
    private Paint paint;
    public int xPosition;
    public int yPosition;
    private GuiWeekTimerView.KnobGroup group;
    private BitmapDrawable background;
    private Point size;
    private String label;
    private int halfWidth;
    private int xDelta;
    private GuiWeekTimerView timerView;

    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public void updateKnob() {
        // Example: with a 700 px timeline and a minute half of MAX_MINUTE_VALUE, xPosition is 350
        // plus timeLineStartOffset.
        xPosition = (int) ((((double)timerView.timeLineWidth) * 1.0 / WeekTimer.MAX_MINUTE_VALUE * group.getMinute()) + timerView.timeLineStartOffset);

        GuiState state = timerView.getGuiStateScene(group.getScene());
        if (state != null) {
            background = ResourceCache.getInstance().getBitmapDrawable(state.backgroundImageName, size.x, size.y, timerView);

            if (state.text != null) {
                // Labels are cut to four characters, so "Evening" is drawn as "Even".
                if (state.text.length() > 4)
                    label = state.text.substring(0, 4);
                else
                    label = state.text;
            } else {
                label = "";
            }
        } else {
            background = null;
            // A scene with no GUI state has no background and shows "----".
            label = "----";
        }
    }

    public void clearBackground() {
        background = null;
    }

    public GuiWeekTimerKnobView(GuiWeekTimerView timerView, GuiWeekTimerView.KnobGroup group, int yPos, Point size) {
        this.timerView = timerView;
        this.size = size;
        this.group = group;
        yPosition = yPos;

        // Integer division: a 61 px wide knob gives 30, so it is drawn from x-30 to x+31.
        halfWidth = this.size.x / 2;

        paint = new Paint();
        paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.REGULAR));
        paint.setAntiAlias(true);

        // Text height is a quarter of the knob height, for example 20 px for an 80 px knob.
        paint.setTextSize(size.y * 0.25f);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);

        GuiState state = timerView.getGuiStateScene(group.getScene());
        if (state != null) {
            background = ResourceCache.getInstance().getBitmapDrawable(state.backgroundImageName, size.x, size.y, timerView);
        }

        // This sets the x position and label, and loads the background again when a state is
        // found.
        updateKnob();
    }

    protected GuiWeekTimerView.KnobGroup getGroup() {
        return group;
    }

    protected void draw(Canvas canvas) {
        if (background != null) {
            background.setBounds(xPosition - halfWidth, yPosition,
                    xPosition - halfWidth + size.x,
                    yPosition + size.y);
            background.draw(canvas);
        }

        // The label's baseline is at a third of the knob height and the time's a little below the
        // middle, so both fit inside the background.
        canvas.drawText(label, xPosition, yPosition + size.y * 0.33f, paint);
        canvas.drawText(WeekTimer.getTimeAsText(group.getMinute()), xPosition, yPosition + size.y * 0.58000004f, paint);
    }

    protected boolean containsPoint(int x, int y) {
        // Each hit test records xPosition minus the touch x, and getXDelta returns the value from
        // the last call whether it hit or not.
        xDelta = xPosition - x;
        return x >= xPosition - halfWidth && x <= xPosition + halfWidth && y >= yPosition && y <= yPosition + size.y;
    }

    protected int getXDelta() {
        return xDelta;
    }
}
