/*
 * Shows text on a view, taken either from the result of a GUI action or from controller messages.
 * processGuiCommand applies an action's text result, or restores the element's own text when the
 * result is empty. processTCPcommand looks up the state that matches the message. With no match it
 * shows the raw value without a format. With a match it picks the field the state names, through
 * array index, enable flag, state field, joined text, timer or first value, and passes that
 * state's text format.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiTextView;

public class Text extends GuiElement {

    public Text() {
    }

    @Override
    public void processGuiCommand(String deviceId, GuiCommand command, double floatResult, String textResult) {
        // Only results for this element's control and command are applied; the superclass still
        // sees every command.
        if (deviceId.equalsIgnoreCase(controlId) && guiCommand == command) {
            if (guiBaseView != null) {
                if (!TextUtils.isEmpty(textResult)) { // Our result from an action has a textString, don't recalculate
                    guiBaseView.setText(textResult);
                } else {
                    guiBaseView.setText(text); // Can be a variant of the text assigned to the element, revert to the permanent text
                }
            }
        }
        super.processGuiCommand(deviceId, command, floatResult, textResult);
    }

    @Override
    protected GuiBaseView createView() {
        return new GuiTextView(this);
    }

    @Override
    public void processTCPcommand(String[] elements) {
        super.processTCPcommand(elements);
        if (guiBaseView == null) {
            return;
        }

        int cmdCode = Integer.parseInt(elements[3]);
        GuiState matchingState = getStateForCommand(elements);

        String stringValue = null;
        // Text values may contain spaces split into separate elements, so elements 6 onward are
        // joined back, for example "Hello" and "world" give "Hello world".
        if ((cmdCode == TYPE_TEXT || cmdCode == TYPE_MEMORYSTRING) && elements.length > 6) {
            stringValue = elements[6];
            for (int index = 7; index < elements.length; index++) {
                stringValue += " " + elements[index];
            }
        }
        if (matchingState != null) {
            guiBaseView.updateGuiState(matchingState);
        } else {
            // Unmatched messages show the value unformatted and stop here.
            if (stringValue != null) {
                guiBaseView.setTextString(stringValue, null);
            } else if (elements.length > 6) {
                guiBaseView.setTextString(elements[6], null);
            } else {
                guiBaseView.setTextString("", null);
            }
            return;
        }

        if (matchingState.matchType == GuiState.MatchType.ARRAY_INDEX) {
            if (elements[0].equals("RSN") && cmdCode == TYPE_MEMORY) {
                // An RSN memory message updates the text only when its element 5 equals the
                // state's index.
                if (elements[5].equalsIgnoreCase(matchingState.matchValue)) {
                    guiBaseView.setTextString(elements[6], matchingState.textFormat);
                }
            } else if (cmdCode == TYPE_THERMOSTAT && matchingState.matchValue.equals("3")) { // Thermostat: show wanted value plus offset
                if (8 < elements.length) {
                    try {
                        float wantedValue = Float.parseFloat(elements[6]);
                        float offset = Float.parseFloat(elements[8]);
                        // For example a wanted value of 21.0 and an offset of 1.5 display as
                        // "22.5".
                        guiBaseView.setTextString((wantedValue + offset) + "", matchingState.textFormat);
                    } catch (NumberFormatException nfe) {
                        Debugger.e(nfe, "Set thermostat index 3, unable to parse wanted value or offset: " + elements[6] + "/" + elements[8]);
                    }
                } else {
                    Debugger.e("cmd", "Thermostat value array has wrong length " + (elements.length - 6) + ", expected 3");
                }
            } else {
                int index = Integer.parseInt(matchingState.matchValue);
                // Index 2 reads element 8, and the bounds check avoids reading past the array.
                if (6 + index < elements.length) {
                    guiBaseView.setTextString(elements[6 + index], matchingState.textFormat);
                } else {
                    Debugger.e("cmd", "Couldn't parse command, expected value array with length >" + index);
                }
            }
        } else if (matchingState.matchProperty == GuiState.MatchProperty.ENABLE) {
            // The enable field is element 4 and the state field is element 5, in the message's
            // fixed layout.
            guiBaseView.setTextString(elements[4], matchingState.textFormat);
        } else if (matchingState.matchProperty == GuiState.MatchProperty.STATE) {
            guiBaseView.setTextString(elements[5], matchingState.textFormat);
        } else if (stringValue != null) {
            guiBaseView.setTextString(stringValue, matchingState.textFormat);
        } else if (cmdCode == TYPE_TIMER && elements.length > 8) {
            guiBaseView.setTextString(elements[8], matchingState.textFormat);
        } else if (elements.length > 6) {
            guiBaseView.setTextString(elements[6], matchingState.textFormat);
        } else {
            guiBaseView.setTextString("", matchingState.textFormat);
        }
    }
}
