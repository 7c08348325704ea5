/*
 * Base for authentication handlers tied to one GUI control. It holds the PIN entered so far and a
 * count of remaining attempts that starts at three, and leaves command handling, status text and
 * GUI updates to subclasses.
 */
package no.torsadex.handlers;

import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiPanel;
import no.torsadex.gui.GuiRoot;

public abstract class AuthHandler {
	protected static final int MAX_PIN_ATTEMPTS = 3;
	protected String pincode;
	protected int remainingPinAttempts = MAX_PIN_ATTEMPTS;
	public GuiRoot root;
	protected String controlId;
	public GuiPanel panelDialog;
	
	protected String getStarMask() {
		// One asterisk per entered character; for example, "1234" gives "****". pincode must be
		// non-null.
		String mask = "";
		for(int i = 0; i < pincode.length(); i++) {
			mask += "*";
		}
		return mask;
	}
	
	public String getControlId() {
		return controlId;
	}
	
	public void resetPIN() {
		pincode = "";
		notifyGuiObjects();
	}
	
	public abstract void doGuiCommand(GuiElement.GuiCommand cmd,
			String payloadIdentifier);
	protected abstract String getStatusText();
	
	public abstract void notifyGuiObjects();
}
