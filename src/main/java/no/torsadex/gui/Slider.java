/*
 * Parses slider settings from a semicolon-separated properties string after XML parsing, and
 * updates the slider value from controller messages. onParseComplete sets the value range, the
 * snapping mode, whether the value and label are drawn, and whether the bar is filled.
 * processTCPcommand reads the new value from element 6 and asks the slider view to redraw.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiSliderView;

public class Slider extends GuiElement {
    public float minValue;
    /**
     * The range defaults to 0 to 100 unless properties give "min=" or "max=".
     */
    public float maxValue = 100;

    public boolean drawValue = true;
    public boolean drawLabel = true;
    public boolean noFill = false;

    public enum SnapType {
        NONE,
        HARD,
        SOFT,
    }
    /**
     * Any "snap=" value other than "hard" or "soft" resets this to NONE.
     */
    public SnapType snap = SnapType.NONE;

    @Override
    public void processTCPcommand(String[] elements) {
        super.processTCPcommand(elements);
        // Without a view the value is not updated either, since the parse happens after this
        // check.
        if (guiBaseView == null) {
            return;
        }
        if (elements.length > 6) {
            try {
                // On a malformed number the previous value is kept, but the view is still redrawn.
                floatValue = Float.parseFloat(elements[6]);
            } catch (NumberFormatException e) {
                Debugger.e("slider", "Invalid float value in " + Utils.arrayToString(elements));
            }
            guiBaseView.getContentView().postInvalidate();
        } else {
            Debugger.e("slider", "Couldn't process " + Utils.arrayToString(elements));
        }
    }

    @Override
    protected GuiBaseView createView() {
        return new GuiSliderView(this);
    }

    @Override
    protected void onParseComplete(GuiRoot rootGui) {
        super.onParseComplete(rootGui);
        if (!TextUtils.isEmpty(properties)) {
            for (String property : properties.split(";")) {
                if (property.startsWith("min=")) {
                    try {
                        // A malformed min or max only prints a stack trace and keeps the default.
                        minValue = Float.parseFloat(property.substring(4));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (property.startsWith("max=")) {
                    try {
                        maxValue = Float.parseFloat(property.substring(4));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (property.equals("hidevalue")) {
                    drawValue = false;
                } else if (property.startsWith("snap=")) {
                    String snapType = property.substring(5);
                    switch (snapType) {
                        case "hard":
                            snap = SnapType.HARD;
                            break;
                        case "soft":
                            snap = SnapType.SOFT;
                            break;
                        default:
                            snap = SnapType.NONE;
                            break;
                    }
                } else if (property.equals("noFill")) {
                    noFill = true;
                }
            }
        }

        // The label is drawn only when the element has text, whatever the properties say.
        drawLabel = !TextUtils.isEmpty(text);
    }
}
