/*
 * Gauge element holding a current value and a min/max range. The range comes from the Knob state's
 * matchValue once parsing completes. Later TCP commands update the value or the maximum and then
 * ask the view to redraw.
 */
package no.torsadex.gui;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiGaugeView;

public class Gauge extends GuiElement {
    public float maxValue;
    public float minValue;

    public String unit = "";

    @Override
    protected void onParseComplete(GuiRoot guiRoot) {
        super.onParseComplete(guiRoot);

        GuiState knobState = getGuiStateForStateType(GuiState.StateType.Knob);

        // matchValue must have the form "min,max", e.g. "0,50" gives min 0 and max 50; any other
        // shape, or a number that fails to parse, is logged and sets max to 100.
        if (knobState != null && knobState.matchValue != null) {
            String[] minMax = knobState.matchValue.split(",");
            if (minMax.length == 2) {
                try {
                    minValue = Float.parseFloat(minMax[0]);
                    maxValue = Float.parseFloat(minMax[1]);
                } catch (NumberFormatException e) {
                    Debugger.e("gauge", "Unable to parse min/max values " + minMax[0] + ", " + minMax[1] + ", fallback to 0,100");
                    maxValue = 100;
                }
            } else {
                Debugger.e("gauge", "Invalid min/max values, fallback to 0,100");
                maxValue = 100;
            }
        }

        // The unit text is taken from the element's properties string.
        unit = properties;
    }

    @Override
    protected GuiBaseView createView() {
        return new GuiGaugeView(this);
    }

    @Override
    public void processTCPcommand(String[] ssn) {
        super.processTCPcommand(ssn);

        try {
            // SSN carries the value at index 6 and an optional max at index 7; RSN uses index 5 to
            // select which field the value at index 6 updates.
            if (ssn[0].equals("SSN")) {
                if (ssn.length > 6) {
                    floatValue = Float.parseFloat(ssn[6]);

                    // an SSN may also carry the max value for the gauge
                    if (ssn.length > 7) {
                        maxValue = Float.parseFloat(ssn[7]);
                    }
                } else {
                    Debugger.e("gauge", "SSN, couldn't process " + Utils.arrayToString(ssn));
                }
            } else if (ssn[0].equals("RSN")) {
                if (ssn.length > 6) {
                    int valueIndex = Integer.parseInt(ssn[5]);
                    float value = Float.parseFloat(ssn[6]);

                    // index
                    // 0 = current value
                    // 1 = max value

                    if (valueIndex == 0) {
                        floatValue = value;

                    } else if (valueIndex == 1) {
                        maxValue = value;
                    }
                } else {
                    Debugger.e("gauge", "RSN, couldn't process " + Utils.arrayToString(ssn));
                }
            }
        } catch (NumberFormatException e) {
            // A malformed number is logged, and any fields assigned before the failing parse keep
            // their new values.
            Debugger.e(e, "Gauge received malformed values: " + Utils.arrayToString(ssn));
        }

        // postInvalidate is used because this may run off the UI thread; the redraw is requested
        // even when no value changed or the command prefix was not recognised.
        if (guiBaseView != null) {
            guiBaseView.getContentView().postInvalidate();
        }
    }
}
