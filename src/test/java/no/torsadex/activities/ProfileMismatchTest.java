package no.torsadex.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import no.torsadex.ControllerStandInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GUI asks the controller for its profile every 30 s, so these tests take a minute or two. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMismatchTest extends ControllerStandInTest {

    @Test
    public void mismatchScreenShowsUntilTheProfilesMatch() throws Exception {
        ActivityController<ProfileMismatchActivity> mismatch = openWithOtherProfile();
        controller.setProfileTag("SORBY-FLAT-1");
        // Only the GUI's next profile poll can see the new tag, hence the long wait.
        slowWait("the profiles to match", () -> mismatch.get().isFinishing());
        mismatch.pause().stop().destroy();
    }

    @Test
    public void mismatchScreenLeadsBackToTheProjects() throws Exception {
        ActivityController<ProfileMismatchActivity> mismatch = openWithOtherProfile();
        button(mismatch.get().getWindow().getDecorView()).performClick();
        assertTrue(mismatch.get().isFinishing());
        assertTrue(gui.isFinishing());
        // The GUI ends with result code 0, which is Activity.RESULT_CANCELED.
        assertEquals(0, shadowOf(gui).getResultCode());
        assertEquals(ProjectSelectionActivity.class.getName(), nextStarted(mismatch.get()).getComponent().getClassName());
        mismatch.pause().stop().destroy();
    }

    private ActivityController<ProfileMismatchActivity> openWithOtherProfile() throws Exception {
        controller.setProfileTag("SORBY-FLAT-2");
        openGui();
        Intent screen = slowWait("the mismatch screen", () -> shadowOf(gui).getNextStartedActivity());
        assertEquals(ProfileMismatchActivity.class.getName(), screen.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileMismatchActivity.class, screen).setup();
    }

    private static View button(View view) {
        // Searches depth-first: a Button ends the descent at once, and any other group is searched
        // child by child, the first Button found winning. A leaf that is not a Button gives null.
        for (int i = 0; !(view instanceof Button) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof Button ? view : null;
    }

    /** Waits up to 50 s, running the main looper. */
    private static <T> T slowWait(String what, Callable<T> condition) throws Exception {
        // Runs four rounds of waitFor, swallowing each round's timeout, before giving up with a
        // timeout of its own.
        for (int i = 0; i < 4; i++) {
            try {
                return waitFor(what, condition);
            } catch (AssertionError stillWaiting) {
                // not yet
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}
