package no.torsadex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import no.torsadex.smartly.R;
import no.torsadex.stubs.CameraStub;
import no.torsadex.stubs.ControllerStub;
import no.torsadex.stubs.WeatherStub;
import no.torsadex.stubs.WebServiceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run in Robolectric (its host), with the stand-ins of stubs/ running: the
 * Application (Main) is created from the manifest, the launcher activity is started as the system
 * would, and what the screen shows is printed and saved as target/appstart.png.
 * Run with: mvn -B test -Dtest=AppStart
 * With -Dlogin=location/username:password (e.g. nordby/kari:sol123) the login form is filled in
 * with the stand-in web service's address and sent, and the screen the app opens next is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        WebServiceStub web = WebServiceStub.start();
        System.out.println("Stand-in web service: " + web.address());
        CameraStub.start();
        WeatherStub.start();
        ControllerStub.start(web);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        String login = System.getProperty("login");
        if (login != null) {
            show(activity);
            String[] parts = login.split("[/:]", 3);
            ((EditText) activity.findViewById(R.id.edt_location)).setText(parts[0]);
            ((EditText) activity.findViewById(R.id.edt_username)).setText(parts[1]);
            ((EditText) activity.findViewById(R.id.edt_password)).setText(parts[2]);
            ((EditText) activity.findViewById(R.id.edt_server)).setText(web.address());
            activity.findViewById(R.id.btn_login).performClick();
            Activity form = activity;
            Intent next = StandInTest.waitFor("the next screen", () -> shadowOf(form).getNextStartedActivity());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            StandInTest.waitFor("the screen to settle", () -> true);
            Thread.sleep(1000);
            StandInTest.waitFor("the screen to settle", () -> true);
        }
        show(activity);
    }

    static void show(Activity activity) throws Exception {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/appstart.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/appstart.png");
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
