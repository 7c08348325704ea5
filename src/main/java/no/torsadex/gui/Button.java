/*
 * Drives a button's look from two input paths. The first is TCP command arrays, where a matching
 * GuiState supplies the formatting and, optionally, text. The second is GUI commands aimed at this
 * control, which pick Selected or Release by comparing text, a number or plain positivity. Each
 * handler calls the superclass first and then chooses one formatting branch.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.gui.drawing.ButtonView;
import no.torsadex.gui.drawing.GuiBaseView;

public class Button extends GuiElement {

    @Override
    protected GuiBaseView createView() {
        return new ButtonView(this);
    }

    @Override
    public void processTCPcommand(String[] ssn) {
        super.processTCPcommand(ssn);

        // Without a view there is nothing to format, so the command stops here after the
        // superclass has seen it.
        if (guiBaseView == null) return;

        // Index 3 carries the trigger system; a non-numeric entry here throws before any
        // formatting happens.
        final int triggerSystem = Integer.parseInt(ssn[3]);

        GuiState newState = getStateForCommand(ssn);

        if (newState != null) {
            doFormattingForGuiState(newState);

            // Text is only set when the state defines a format and the command carries a value at
            // index 6.
            if (!TextUtils.isEmpty(newState.textFormat) && ssn.length > 6) {
                guiBaseView.setTextString(ssn[6], newState.textFormat);
            }

            if (newState.stateType == GuiState.StateType.Step) {
                // track current step
                guiStateStep = newState;
            }

        } else if (this.elementStyle == ElementStyle.toggle) {
            // no matching state for a toggle button, so show it as released
            doFormattingForGuiStateType(GuiState.StateType.Release);

        } else if (triggerSystem == TYPE_MEMORY && ssn.length > 6) {
            // Reached only for non-toggle buttons with no matching state, because the toggle
            // branch is tested first. The value at index 6 is formatted with the element's own
            // text, so toggle buttons never show memory values.
            guiBaseView.setTextString(ssn[6], this.text);

        } else {
            // no states with matching criteria, so reset the button to release
            doFormattingForGuiStateType(GuiState.StateType.Release);
        }
    }

    @Override
    public void processGuiCommand(final String controlId, final GuiCommand guiCmd,
                                  final double value, final String guiText) {

        super.processGuiCommand(controlId, guiCmd, value, guiText);

        // Commands for another control or another command type are ignored, although the
        // superclass has already processed them.
        if (!controlId.equals(this.controlId) || guiCmd != this.guiCommand) {
            // does not match this guiControl, so throw away the command
            return;
        }

        // There are three comparison modes in priority order: case-insensitive text when both the
        // configured and the incoming text exist, numeric when only a configured value exists, and
        // otherwise any positive value selects.
        if (!TextUtils.isEmpty(this.guiCommandValue) && !TextUtils.isEmpty(guiText)) {
            // compare string values
            if (guiText.equalsIgnoreCase(this.guiCommandValue)) {
                doFormattingForGuiStateType(GuiState.StateType.Selected);
            } else  {
                doFormattingForGuiStateType(GuiState.StateType.Release);
            }
        } else if (!TextUtils.isEmpty(this.guiCommandValue)) {
            boolean hasMatchingValue = false;

            // Comma decimals are accepted and both sides are truncated toward zero. For example, a
            // configured "2,0" gives 2 and an incoming 2.7 also gives 2, so they match. A parse
            // failure is logged and leaves the button released.
            try {
                // convert both to int to avoid comparing .0 values
                hasMatchingValue = ((int) value == (int) Double.parseDouble(this.guiCommandValue.replace(",", ".")));

            } catch (Exception e) {
                Debugger.e(e, "GuiElement.processGuiCommand - ERROR parsing value [" + this.guiCommandValue + "] to double");
            }

            if (hasMatchingValue) {
                doFormattingForGuiStateType(GuiState.StateType.Selected);
            } else {
                doFormattingForGuiStateType(GuiState.StateType.Release);
            }
        } else {
            if (value > 0) {
                doFormattingForGuiStateType(GuiState.StateType.Selected);
            } else {
                doFormattingForGuiStateType(GuiState.StateType.Release);
            }
        }
    }
}
