/*
 * Holds how an element's text is styled and placed: size, color, weight, URL flag and an alignment
 * bitmask built from a text keyword. getSuitableTextSize either scales a fixed size to the current
 * element or, when no size is set, shrinks a trial size until the text fits the box. A single
 * Paint is created on first use and reused for later measurements.
 */
package no.torsadex.gui;

import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;

import no.torsadex.Debugger;
import no.torsadex.smartly.utils.ResourceCache;

public class TextAttributes {

    /**
     * Horizontal flags use the low bits and vertical flags use higher bits, so one horizontal and
     * one vertical flag can be combined with OR.
     */
    public static int ALIGN_LEFT = 0x0001;
    public static int ALIGN_HCENTER = 0x0002;
    public static int ALIGN_RIGHT = 0x0004;
    public static int ALIGN_ICONRIGHT = 0x0008;
    public static int ALIGN_TOP = 0x10000;
    public static int ALIGN_VCENTER = 0x0020000;
    public static int ALIGN_BOTTOM = 0x0040000;
    public static int ALIGN_BELOW = 0x0080000;
    public GuiElement element;
    public int textSize;
    public int textColor;
    public int textAlign;
    public String autoSizeTextType = "none";

    private Paint textPaint;

    public boolean isTextBold;
    public boolean isUrl;

    protected TextAttributes() {
    }

    /**
     * The keyword is matched by prefix for horizontal and by suffix for vertical alignment:
     * "lefttop" gives ALIGN_LEFT | ALIGN_TOP, and "center" matches both, giving ALIGN_HCENTER |
     * ALIGN_VCENTER.
     */
    protected void setTextAlign(String textAlign) {
        String lowCaseTextAlign = textAlign.toLowerCase();
        this.textAlign = 0;

        // "rightoficon" is a special case that replaces both parts with icon-right and vertical
        // center.
        if (lowCaseTextAlign.equals("rightoficon")) {
            this.textAlign = ALIGN_ICONRIGHT | ALIGN_VCENTER;
        } else {
            if (lowCaseTextAlign.startsWith("left")) {
                this.textAlign |= ALIGN_LEFT;
            } else if (lowCaseTextAlign.startsWith("center")) {
                this.textAlign |= ALIGN_HCENTER;
            } else if (lowCaseTextAlign.startsWith("right")) {
                this.textAlign |= ALIGN_RIGHT;
            }

            if (lowCaseTextAlign.endsWith("top")) {
                this.textAlign |= ALIGN_TOP;
            } else if (lowCaseTextAlign.endsWith("center")) {
                this.textAlign |= ALIGN_VCENTER;
            } else if (lowCaseTextAlign.endsWith("bottom")) {
                this.textAlign |= ALIGN_BOTTOM;
            } else if (lowCaseTextAlign.endsWith("below")) {
                this.textAlign |= ALIGN_BELOW;
            }
        }
    }

    public void setUrl(boolean url) {
        isUrl = url;
    }

    /**
     * Returns a size in pixels: a fixed size scaled to the element, or the largest size up to the
     * given height that fits the box.
     */
    public int getSuitableTextSize(String text, int width, int height) {
        if (textSize > 0) {
            float fontSize;
            if (element.root.scaleText) {
                // When text scales, the size follows the ratio of current to original height: size
                // 12 on a box grown from 40 to 60 gives 18.
                float ratioH = (element.h * 1.0f) / (element.hOrg * 1.0f);
                fontSize = textSize * ratioH;
            } else {
                fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, element.root.guiActivity.getDisplayMetrics());
            }

            return (int) fontSize;
        } else {
            if (TextUtils.isEmpty(text)) {
                Debugger.e("text", "Asked to find text size for empty string or null");
                // An empty string cannot be measured, so the full height is returned as the size.
                return height;
            }
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
            }

            textPaint.setTypeface(ResourceCache.getInstance().getFont(isTextBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR));
            // The line height is always checked against the original box height
            float boxHeight = height;
            textPaint.setTextSize(boxHeight);

            // The size drops one pixel per pass until the width and line height both fit with 10%
            // margin, stopping at 6; for a 40 pixel box the line height must fall to about 36 or
            // below.
            while (height > 6 && ((textPaint.measureText(text) * 1.1f > width) || ((textPaint.descent() - textPaint.ascent()) * 1.1f > boxHeight))) {
                textPaint.setTextSize(--height);
            }
        }
        return height;
    }
}
