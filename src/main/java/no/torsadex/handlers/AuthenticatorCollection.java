/*
 * Holds the authentication handlers of a GUI, with one PinAuthHandler created per element added,
 * and looks them up by control id.
 */
package no.torsadex.handlers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.torsadex.gui.GuiElement;

public class AuthenticatorCollection implements Iterable<AuthHandler> {
	private List<AuthHandler> handlers = new ArrayList<AuthHandler>();
	
	public AuthHandler getHandlerForControlId(String id) {
		// Compares control ids ignoring case. The first match wins, and null means no handler has
		// that id.
		for(AuthHandler h : handlers) {
			if(h.getControlId().equalsIgnoreCase(id)) {
				return h;
			}
		}
		return null;
	}
	
	public void addAuthenticator(GuiElement element) {
		PinAuthHandler h = new PinAuthHandler(element.root, element.id, element);
		handlers.add(h);
	}

	@Override
	public Iterator<AuthHandler> iterator() {
		return handlers.iterator();
	}
}
