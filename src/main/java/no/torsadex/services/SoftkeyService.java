/*
 * Keeps a static reference to the running accessibility service for getInstance, set in the
 * constructor and cleared in onDestroy; accessibility events and interrupts are ignored.
 */
package no.torsadex.services;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class SoftkeyService extends AccessibilityService {

    private static SoftkeyService instance;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    public SoftkeyService() {
        instance = this;
    }

    public static SoftkeyService getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
