/*
 * Keeps a list of numeric values, one per Scene state, plus a temperature range and the currently
 * selected index for a heat scene view. After parsing, onParseComplete creates one slot per Scene
 * state and reads the min and max from the properties string. Controller messages then overwrite
 * the slots: an SSN message replaces all of them and an RSN message replaces one. After either,
 * the view is redrawn. Local edits go through setFloatValue, which updates a slot and sends the
 * new value to the controller.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiHeatSceneView;

public class HeatScene extends GuiElement {

    /**
     * Index in this list is the slot number from a Scene state's matchValue; Float.MIN_VALUE marks
     * a slot that has not yet received a value.
     */
    List<Float> sliderValues = new ArrayList<>();

    public float minTemp = 5.0f; // Default value
    public float maxTemp = 35.0f; // Default value
    /**
     * Equals maxTemp minus minTemp for the defaults; it is recomputed only when properties is
     * non-empty.
     */
    public float tempRange = 40.0f;
    public int currentArrayIndex;

    HeatScene() {

    }

    /**
     * Out-of-range indexes return Float.MIN_VALUE, the same marker used for an unset slot, instead
     * of throwing.
     */
    public float getFloatValue(int arrayIndex) {
        if (arrayIndex < sliderValues.size()) {
            return sliderValues.get(arrayIndex);
        } else {
            return Float.MIN_VALUE;
        }
    }

    public void setFloatValue(int arrayIndex, float value) {
        // List.set throws for an index outside the slots created in onParseComplete, so only
        // existing slots can be set.
        sliderValues.set(arrayIndex, value);
        // The value is formatted with no decimals, so 21.6 is sent as "22".
        sendCommand(new ControllerCommand("set_value", matchId, arrayIndex, String.format("%1.0f", value)));
    }

    @Override
    protected void onParseComplete(GuiRoot rootGui) {
        super.onParseComplete(rootGui);
        for (GuiState guiState : stateList) {
            if (guiState.stateType == GuiState.StateType.Scene) {
                int slot = Integer.parseInt(guiState.matchValue);
                // List.add at an index throws when the index exceeds the current size, so Scene
                // slots must appear as 0, 1, 2 and so on in state order.
                sliderValues.add(slot, Float.MIN_VALUE);
            }
        }

        if (!TextUtils.isEmpty(properties)) {
            for (String property : properties.split(";")) {
                if (property.startsWith("min=")) {
                    try {
                        minTemp = Float.parseFloat(property.substring(4));
                    } catch (NumberFormatException nfe) {
                        Debugger.e("slider", "Malformed min value " + property);
                    }
                } else if (property.startsWith("max=")) {
                    try {
                        maxTemp = Float.parseFloat(property.substring(4));
                    } catch (NumberFormatException nfe) {
                        Debugger.e("slider", "Malformed max value " + property);
                    }
                }
            }
            // For example "min=10;max=30" gives a range of 20.
            tempRange = maxTemp - minTemp;
        }
    }

    @Override
    public void addAllImagesAndFilesToList() {
    }

    @Override
    protected GuiBaseView createView() {
        return new GuiHeatSceneView(this);
    }

    @Override
    public void processTCPcommand(String[] elements) {
        super.processTCPcommand(elements);
        Debugger.e("heatscene", "Received command array " + Utils.arrayToString(elements));
        int cmdId = Integer.parseInt(elements[3]);
        if (elements[0].equals("SSN")) {
            if (cmdId == TYPE_MEMORY) {
                // Values start at element 6, so three slots need at least 9 elements; shorter
                // messages are logged and dropped without redrawing.
                if (elements.length - 6 >= sliderValues.size()) {
                    for (int i = 0; i < sliderValues.size(); i++) {
                        try {
                            // A malformed number leaves that slot unchanged while the remaining
                            // slots are still updated.
                            sliderValues.set(i, Float.parseFloat(elements[6 + i]));
                        } catch (NumberFormatException nfe) {
                            Debugger.e(nfe, "HeatScene received invalid number value in command: " + Utils.arrayToString(elements));
                        }
                    }

                    // Element 4 equal to "1" marks the message as selecting element 5 as the
                    // current index.
                    if (elements[4].equals("1")) {
                        currentArrayIndex = Integer.parseInt(elements[5]);
                    }
                } else {
                    Debugger.e("heatscene", "Unexpected command length " + elements.length);
                    return;
                }
            } else {
                Debugger.e("heatscene", "Received unsupported command " + Utils.arrayToString(elements));
            }
        } else if (elements[0].equals("RSN")) {
            if (cmdId == TYPE_MEMORY) {
                int arrayIndex = Integer.parseInt(elements[5]);
                float value = Float.parseFloat(elements[6]);
                // Indexes past the last slot are rejected before set() would throw; negative
                // indexes are not caught here.
                if (arrayIndex > sliderValues.size() - 1) {
                    Debugger.e("heatscene", "Invalid slider knob index " + arrayIndex);
                    return;
                }
                sliderValues.set(arrayIndex, value);

                if (elements[4].equals("1")) {
                    currentArrayIndex = arrayIndex;
                }
            } else {
                Debugger.e("heatscene", "Received unsupported command " + Utils.arrayToString(elements));
            }
        }

        // Redraws after every handled message, including ones logged as unsupported.
        if (guiBaseView != null) {
            guiBaseView.getContentView().postInvalidate();
        }
    }

}
