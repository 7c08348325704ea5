/*
 * Collects keypad digits for a PIN-protected panel and checks them against a stored hash. Each key
 * press extends pincode and redraws the star mask. Once the panel's alarmKeyCnt digits are
 * entered, the SHA-256 of the PIN is compared with guiElement.properties; a match runs the
 * Authenticated state's actions, and a status text is shown in either case.
 */
package no.torsadex.handlers;

import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiRoot;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.R;

public class PinAuthHandler extends AuthHandler {
    private GuiElement guiElement;
    private String statusText;
    public PinAuthHandler(GuiRoot guiRoot, String controlId, GuiElement parent) {
        super();
        this.root = guiRoot;
        this.controlId = controlId;
        this.guiElement = parent;
        pincode = "";
        statusText = "";
    }

    @Override
    public void doGuiCommand(GuiElement.GuiCommand cmd, String value) {
        // The panel is looked up by control id once and then reused for later commands.
        if (panelDialog == null) {
            // We need to get in-memory object reference
            panelDialog = root.baseFindPanelDialogWithControlId(getControlId(), null);
        }

        if (panelDialog == null) {
            Debugger.e("auth", "Unable to find panel with controlId " + getControlId());
            return;
        }

        if (cmd == GuiElement.GuiCommand.key) {
            pincode += value;
            panelDialog.processGuiCommand(getControlId(),
                    GuiElement.GuiCommand.textEdit, 0.0, getStarMask());
            // With alarmKeyCnt 4, the fourth key press starts verification; >= also covers a PIN
            // that is already longer than the count.
            if (pincode.length() >= panelDialog.alarmKeyCnt) {
                statusText = root.guiActivity.getString(R.string.verifying_credentials);
                // Shows the verifying text before the check runs.
                notifyGuiObjects();

                // If url is set, authentication via web service is required.
                // If properties is set and there's no url, use locally stored data to authenticate.
                String sha256edPin = pincode;
                if (!TextUtils.isEmpty(guiElement.url)) {
                    Debugger.e("auth", "Web service authentication not yet implemented!");
                } else {
                    sha256edPin = Utils.sha256(sha256edPin);
                    // Only the hash is compared, so properties must hold the digest in the same
                    // form that Utils.sha256 returns.
                    if (sha256edPin.equals(guiElement.properties)) {
                        // Trigger Authenticated "event" for GuiObject
                        GuiState gs = guiElement.getGuiStateForStateType(GuiState.StateType.Authenticated);
                        if (gs != null) {
                            // Runs only if the element defines an Authenticated state; otherwise a
                            // correct PIN just clears the status.
                            guiElement.doActionsForState(gs, true);
                        }
                        statusText = "";
                    } else {
                        statusText = root.guiActivity.getString(R.string.alarm_status_invalid_pin);
                    }

                    // Always clear pincode and propagate new star mask
                    pincode = "";
                    notifyGuiObjects();
                }
            }
        } else if (cmd == GuiElement.GuiCommand.keyClear) {
            // Clear keypad from hardware or virtual keys, and update GUI
            pincode = "";
            // Goes through root rather than panelDialog and leaves the status text unchanged.
            root.processGuiCommand(getControlId(), GuiElement.GuiCommand.textEdit, 0.0, getStarMask());
        }
    }

    @Override
    public void notifyGuiObjects() {
        // Nothing is sent until doGuiCommand has found the panel.
        if (panelDialog != null) {
            root.processGuiCommand(getControlId(), GuiElement.GuiCommand.textEdit, 0.0, getStarMask());
            root.processGuiCommand(getControlId(), GuiElement.GuiCommand.textStatus, 0.0, getStatusText());
        }
    }

    @Override
    protected String getStatusText() {
        return statusText;
    }
}
