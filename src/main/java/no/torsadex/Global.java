/*
 * Holds process-wide objects in static fields: the context from initInstance, a lazily created
 * FileHandler, web service client and User, and the activity currently in front. getUser loads its
 * data through getFh, and getFh, getString and getPreferences all use the stored context, so
 * initInstance must run first. The lazy getters are synchronized on the class so each object is
 * created once. currentActivity is volatile instead, so a write made by BaseActivity on the UI
 * thread is seen by readers on any thread.
 */
package no.torsadex;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.nio.charset.Charset;

import no.torsadex.activities.BaseActivity;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.User;
import no.torsadex.smartly.utils.StreamUtility;

/**
 * App-wide state. initInstance must be called with the application context before anything
 * else is used.
 */
public class Global {

    /**
     * Host name only (URI authority, no scheme). The user may enter another one at login.
     */
    public static final String DEFAULT_SERVER = "api.torsadex.no";

    /**
     * Shared by file writing and hashing, so both encode text as UTF-8.
     */
    public static final Charset CHARSET = Charset.forName("UTF-8");

    private static final String PREFERENCES_NAME = "sharedPrefs";

    /**
     * Until initInstance runs this is null, and getString, getPreferences and the FileHandler's
     * private-dir lookup fail with NullPointerException.
     */
    private static Context context;
    private static User user;
    private static TorsadexWebServiceCom webServiceCom;
    private static FileHandler fileHandler;
    private static volatile BaseActivity currentActivity;

    public static void initInstance(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Loaded from the USERDATA file on first use; a new User if there is no file or it can't be
     * parsed. setServerAddress must not be called here, since it needs the web service, which
     * needs the user.
     */
    public static synchronized User getUser() {
        if (user == null) {
            try {
                InputStream is = getFh().readFromFile(FileHandler.FileName.USERDATA, null);
                String json = StreamUtility.streamToString(is);
                if (json != null) {
                    is.close();
                    // Only fields marked with Gson's @Expose are read, so a new User field must
                    // carry that annotation to be restored from the file.
                    user = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, User.class);
                }
            } catch (Exception e) {
                // Catching Exception covers I/O errors and malformed JSON alike; either way the
                // code below falls back to a fresh User.
                Debugger.e("user", "Couldn't load user data: " + e);
            }
            // Also reached when the file parses to null, for example when it holds the JSON
            // literal null.
            if (user == null) {
                user = new User();
            }
        }
        return user;
    }

    public static synchronized TorsadexWebServiceCom getWebServiceCom() {
        if (webServiceCom == null) {
            webServiceCom = new TorsadexWebServiceCom();
        }
        return webServiceCom;
    }

    public static synchronized FileHandler getFh() {
        if (fileHandler == null) {
            fileHandler = new FileHandler(context);
        }
        return fileHandler;
    }

    /**
     * The resumed BaseActivity, or null if none is in front.
     */
    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(BaseActivity activity) {
        // Written by BaseActivity on resume, and cleared on pause.
        currentActivity = activity;
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
