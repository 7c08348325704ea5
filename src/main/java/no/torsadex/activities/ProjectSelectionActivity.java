/*
 * Lists the user's projects, opens a GUI activity for the chosen one and handles what those
 * activities return. onCreate binds the views and an adapter over Global.getUser().listProjects.
 * Each onResume refreshes the project list from the web service and, when the launching intent
 * asked for it, opens the current or only project at once. It also schedules a once-a-minute poll
 * that opens whatever project and GUI the server selects. openProject picks a GUI that suits the
 * device orientation and starts it with request code 3, and onActivityResult clears the preferred
 * project before acting on the result code.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.com.rest.request.TelemetryPageView;
import no.torsadex.com.rest.response.GuiSelection;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectGui;
import no.torsadex.gui1.LegacyGuiActivity;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.widget.DecoratedArrayAdapter;
import no.torsadex.widget.DialogBoxFactory;

/**
 * Shows a list of the available projects the user has access to.
 */
public class ProjectSelectionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener {
	//Passed to this activity to skip the project list and open a project directly
	public static final String BUNDLEKEY_OPENSINGLEPROJECT = "skipProjectList";
	/**
	 * Read once in onCreate into showDemoProjects; when true, pressing back deletes the user's
	 * stored data.
	 */
	public static final String BUNDLEKEY_DEMOPROJECTS = "demoProjects";
	public static final String KEY_SIP_USER = "sipUser";
	public static final String KEY_SIP_PASS = "sipPass";

	private Button logoutButton;
	private ImageButton infoButton;


	/**
	 * Handle of the periodic GUI-selection poll, non-null while one is scheduled; onResume cancels
	 * any previous one and onStop cancels it and sets it back to null.
	 */
	private ScheduledFuture refreshTask;
	/**
	 * Replaced by a new single-thread executor on every resume, always together with refreshTask.
	 */
	private ScheduledExecutorService refreshScheduler;
	/**
	 * Taken from the intent in onResume; because onResume then swaps in an empty Intent, the flag
	 * applies once per intent carrying it.
	 */
	private boolean skipProjectList;
	private boolean showDemoProjects;
	/**
	 * Built over the user's project list and refreshed with notifyDataSetChanged after the web
	 * service replaces that list.
	 */
	private DecoratedArrayAdapter<Project> adapter;
	private RadioGroup orientationGroup;
	/**
	 * Position of a project in the list, passed to GuiSelectionActivity; onActivityResult uses the
	 * index into listProjects for the same extra.
	 */
	public static final String BUNDLEKEY_PROJECTINDEX = "projectIndex";



	public static final String KEY_FORCEIMAGEDOWNLOAD = "key_forceimagedownload";


	private TextView emailText;
	private TextView usernameText;
	private TextView versionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_project_selection_linear);

		emailText = findViewById(R.id.ttv_email);
		usernameText = findViewById(R.id.ttv_username);
		versionText = findViewById(R.id.ttv_version);
		versionText.setText(BuildConfig.VERSION_NAME);

		infoButton = findViewById(R.id.infoButton);
		logoutButton = findViewById(R.id.btn_logout);
		// The logout button may be absent from the layout, so its listener is set only when found.
		if (logoutButton != null) {
			logoutButton.setOnClickListener(this);
		}

		orientationGroup = findViewById(R.id.select_orientation);
		// Below API 17 each RadioButton child gets the intrinsic width of the tablet_l drawable
		// added to its left padding; e.g. padding 8 px and a drawable 48 px wide give 56 px.
		if (orientationGroup != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			//Pad the radio buttons manually for API < 17
			for (int i = 0; i < orientationGroup.getChildCount(); i++) {
				View v = orientationGroup.getChildAt(i);
				if (v instanceof RadioButton) {
					RadioButton r = (RadioButton) v;
					int l = r.getPaddingLeft();
					Drawable d = getResources().getDrawable(R.drawable.tablet_l);
					r.setPadding(l + d.getIntrinsicWidth(), r.getPaddingTop(), r.getPaddingRight(), r.getPaddingBottom());
				}
			}
		}

		// 64 dp converted to pixels (128 px at density 2.0), used as the adapter's size argument
		// and as both selector dimensions.
		int px64 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0F, getDisplayMetrics());

		//Fill list with projects
		adapter = new DecoratedArrayAdapter<>(this, R.layout.list_item_simpletext, Global.getUser().listProjects, px64);

		ListView projectListView = findViewById(R.id.lvw_projectList);
		projectListView.setAdapter(adapter);
		projectListView.setOnItemClickListener(this);
		projectListView.setOnItemLongClickListener(this);

		projectListView.setSelector(Utils.getListSelector(getResources(), px64, px64));


		// SmartlyPanel flavors show the settings button and hide the orientation picker. In
		// landscape they also cap the list at half the screen width; e.g. 1280 px wide gives a 640
		// px list.
		if (BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
			View btnSettings = findViewById(R.id.btn_settings);
			if (btnSettings != null) {
				btnSettings.setVisibility(View.VISIBLE);
			}

			View orientationselection = findViewById(R.id.orientationselection_container);
			if (orientationselection != null) {
				orientationselection.setVisibility(View.GONE);
			}

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				//Limit the list to half the screen width in landscape
				LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
						getDisplayMetrics().widthPixels/2,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				projectListView.setLayoutParams(listParams);
			}
		}

		// The demo flag is read here, before onResume replaces the intent with an empty one, so it
		// survives that reset.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showDemoProjects = extras.getBoolean(BUNDLEKEY_DEMOPROJECTS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Global.getWebServiceCom().sendReportDeviceStatus();

		// Clearing the intent after reading it keeps later resumes, e.g. after returning from a
		// GUI, on the list unless something sets the flag again.
		Intent i = getIntent();
		if (i != null) {
			skipProjectList = i.getBooleanExtra(BUNDLEKEY_OPENSINGLEPROJECT, false);
			setIntent(new Intent());
		} else {
			skipProjectList = false;
		}

		//Write email to email view
		String email = Global.getUser().eMail;
		// A null or empty value leaves whatever text the view already had.
		if (email != null && email.length() > 0) {
			emailText.setText(email);
		}

		//Write username to username view
		String username = Global.getUser().name;
		if (username != null && username.length() > 0) {
			usernameText.setText(username);
		}

		// The result is cast to Integer and stored on the user; failures are not handled here.
		Global.getWebServiceCom().getUpdateMode(new TorsadexWebServiceCom.ResultListener() {
			@Override
			public void onSuccess(@NonNull Object data) {
				Global.getUser().updateMode = (Integer) data;
			}
		});

		Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Project Selection Screen",
				"Number of projects: " +
						Global.getUser().listProjects.size() +
						", go directly to GUI: " +
						skipProjectList +
						", user's current project: " +
						Global.getUser().getCurrentProjectId(), null));

		// On success the user's project list is replaced and saved, each project and its GUIs are
		// logged as telemetry, and the adapter redraws.
		Global.getWebServiceCom().sendGetProjectList(new TorsadexWebServiceCom.ResultListener() {
			@Override
			public void onSuccess(@NonNull Object data) {
				Global.getUser().updateProjectList((List) data);
				Global.getUser().writeToFile();
				StringBuilder projectSb = new StringBuilder();
				for (Project project : Global.getUser().listProjects) {
					projectSb.append("Project ").append(project.name).append(" (").append(project.id).append(")\n");
					for (ProjectGui projectGui : project.listGuis) {
						projectSb.append(" Gui ").append(projectGui.name).append(" (").append(projectGui.id).append(")\n");
					}
				}
				Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Project Selection",
						projectSb.toString(), null));
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable e, int statusCode, String responseBody) {
				// A 401 reuses the GUI-result path: request code 3 with RESULT_SERVER_LOGOUT logs
				// the user out, passes the code to the caller and finishes. Data is null there,
				// which that case never reads.
				if (statusCode == 401) {
					//token invalidated
					Debugger.e("default", "ProjectSelectionActivity: Token invalidated, force logout");
					onActivityResult(3, GuiActivity.RESULT_SERVER_LOGOUT, null);
					Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Unauthorized",
							"Token invalidated, forcing logout.", null));
				}
			}
		});

		//Open the current project directly, or the only project if there is just one
		if (skipProjectList) {
			// The current project wins; otherwise exactly one project in the adapter is opened and
			// made preferred. With two or more projects and no current one the list stays shown.
			Project currentProject = Global.getUser().getCurrentProject();
			if (currentProject != null) {
				Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Project Selection",
						"App will open the last used project. Selected project: " +
								currentProject.id, null));
				openProject(currentProject);
			} else if (adapter.getCount() == 1) {
				Global.getUser().setPreferredProject(adapter.getItem(0));
				openProject(adapter.getItem(0));
			}
		}

		//Poll the server for a GUI selection every minute
		if (refreshTask != null) {
			// Cancelling the old task and killing its executor first keeps a single poll running
			// when onResume runs again without onStop.
			refreshTask.cancel(true);
			refreshScheduler.shutdownNow();
		}

		// A fresh executor on each resume; the first poll runs one minute after resume, then every
		// minute until onStop cancels it and shuts the executor down.
		refreshScheduler = Executors.newSingleThreadScheduledExecutor();
		refreshTask = refreshScheduler.scheduleAtFixedRate(() -> Global.getWebServiceCom().getGuiSelection(new TorsadexWebServiceCom.ResultListener() {
            @Override
            public void onSuccess(@NonNull Object result) {
                GuiSelection data = (GuiSelection) result;
                // The returned flag decides whether the project can open at once or must first be
                // fetched from the server.
                boolean known = Global.getUser().setOverrideProject(data.projectId);
                final Project project = Global.getUser().getCurrentProject();
                // The server-chosen GUI id is stored on the current project and persisted before
                // the project is opened.
                project.setCurrentGuiId(data.guiId);
                Global.getUser().writeToFile();
                if (known) {
                    openProject(project);
                } else {
                    // An unrecognised project is fetched, merged into the current project object
                    // with updateFrom, and only then opened.
                    Global.getWebServiceCom().sendGetProject(data.projectId, new TorsadexWebServiceCom.ResultListener() {
                        @Override
                        public void onSuccess(@NonNull Object fetched) {
                            project.updateFrom((Project) fetched);
                            openProject(project);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable e, int statusCode, String responseBody) {
                // Any failed poll clears the override project.
                Global.getUser().setOverrideProject(null);
            }
        }), 1, 1, TimeUnit.MINUTES);

		//Update toggles

		if (orientationGroup != null) {
			// The listener is detached while the buttons are synced to the real orientation, so
			// setChecked does not call lockOrientation; it is reattached at the end.
			orientationGroup.setOnCheckedChangeListener(null); //avoid spurious changes
			int currentId = orientationGroup.getCheckedRadioButtonId();
			int currentOrientation = getResources().getConfiguration().orientation;

			// Only a mismatch changes the check; e.g. a landscape device with portrait checked
			// gets landscape checked. Other orientation values leave the group unchanged.
			if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && currentId != R.id.orientation_landscape) {
				RadioButton landscapeButton = findViewById(R.id.orientation_landscape);
				landscapeButton.setChecked(true);
			} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && currentId != R.id.orientation_portrait) {
				RadioButton portraitButton = findViewById(R.id.orientation_portrait);
				portraitButton.setChecked(true);
			}
			orientationGroup.setOnCheckedChangeListener(this);
		}


		Global.getWebServiceCom().postTelemetryPageView(new TelemetryPageView("Project Selection", "/"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// cancel(true) may interrupt a running poll and shutdownNow ends its thread; nulling the
		// task marks that none is scheduled.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshScheduler.shutdownNow();
			refreshTask = null;
		}
	}

	@Override
	protected void onPause() {
		// Nothing extra happens here, so the poll keeps running while paused until onStop.
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Project p = adapter.getItem(position);

		Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Project Selection",
				"User selected project from project selection screen. Selected project: " +
						p.id, null));
		// The tapped project becomes preferred before opening; onActivityResult clears that
		// preference again when the GUI returns.
		Global.getUser().setPreferredProject(p);
		openProject(p);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Project p = (Project) parent.getItemAtPosition(position);

		// Only projects with at least one GUI open the GUI picker; returning true consumes the
		// long press so onItemClick does not also fire.
		if (p != null && p.listGuis.size() > 0) {
			Global.getUser().setPreferredProject(p);

			Intent i = new Intent(this, GuiSelectionActivity.class);
			i.putExtra(BUNDLEKEY_PROJECTINDEX, position);
			// Request code 3 shares result handling with the GUI activities started by
			// openProject.
			startActivityForResult(i, 3);
		} else {
			Toast.makeText(this, Global.getString(R.string.no_gui_found), Toast.LENGTH_LONG).show();
		}

		return true;
	}

	/**
	 * Starts from the project's current GUI, auto-picking one for the orientation if there is
	 * none. A GUI whose orientation differs is swapped for a better match. The user is saved and
	 * the device status reported before the GUI activity starts with the project and GUI ids.
	 */
	private void openProject(Project project) {
		ProjectGui gui = project.getCurrentGui();

		//Auto-pick the device's current orientation to the best matching gui
		int orientation = getResources().getConfiguration().orientation;


		// On SmartlyPanel flavors the two panel models named here are treated as portrait,
		// whatever the reported configuration.
		if (BuildConfig.FLAVOR.startsWith("SmartlyPanel") && (Build.MODEL.equals("SHD_MX6SL") || Build.MODEL.equals(
				"SHD_MX6DL"))) {
			//Always use portrait on these panel models
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}


		boolean autoPicked = false;
		if (gui == null) {
			// The true argument is passed only for this first pick; the mismatch search below
			// passes false.
			gui = project.getBestGui(orientation, true);
			project.setCurrentGui(gui);
			autoPicked = gui != null;
			if (autoPicked) {
				Global.getWebServiceCom().postTelemetry(new TelemetryMessage("GUI Selection", "No previous GUI selected, automatically pick one. GUI: " +
						gui.id + ", " + gui, null));
			}

		}


		Global.getUser().writeToFile();
		Global.getWebServiceCom().sendReportDeviceStatus();

		if (gui != null) {
			// E.g. a portrait GUI on a landscape device triggers a search. A result with the same
			// id, or none, keeps the original GUI.
			if (gui.getOrientation() != orientation) {
				Debugger.e("project", "Selected GUI doesn't match device orientation, look for better match");
				ProjectGui newGui = project.getBestGui(orientation, false);
				if (newGui != null && !newGui.id.equals(gui.id)) {
					project.setCurrentGui(newGui);

					Global.getWebServiceCom().sendReportDeviceStatus();

					Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Orientation Mismatch", "Better GUI was selected. Old: "
							+ gui.id + " New: " + newGui.id + ".", null));

					gui = newGui;
				}
			}

			// Open Gui
			Intent i;
			// GUI version 1 opens the legacy activity; any other version opens Gui2Activity.
			if (gui.version == 1) {
				i = new Intent(this, LegacyGuiActivity.class);
			} else {
				i = new Intent(this, Gui2Activity.class);
			}
			i.putExtra(GuiActivity.EXTRA_PROJECT_ID, project.id);
			i.putExtra(GuiActivity.EXTRA_GUI_ID, gui.id);
			startActivityForResult(i, 3);
		} else {
			Toast.makeText(this, Global.getString(R.string.no_gui_found), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		// Logout finishes the activity without setting a result.
		if (view == logoutButton) {
			Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Logout", "User clicked logout button.", null));
			Global.getUser().logoutUser();
			finish();
		}
		if (infoButton != null && view == infoButton) {

			Intent i = new Intent(this, UserInfoActivity.class);
			// Request code 2 is checked in onActivityResult for RESULT_USER_LOGGED_OUT, which
			// finishes this activity too.
			startActivityForResult(i, 2);
		}
	}

	@Override
	public void onBackPressed() {
		//Wipe the data of demo projects and demo users
		if (this.showDemoProjects || Global.getUser().isDemoUser()) {
			Global.getUser().deleteData();
		}

		setResult(1);
		finish();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		int currOrientation = getResources().getConfiguration().orientation;
		// Locks only when the choice differs from the current orientation; checking portrait while
		// already portrait does nothing.
		if (checkedId == R.id.orientation_portrait && currOrientation != Configuration.ORIENTATION_PORTRAIT) {
			ProjectSelectionActivity.this.lockOrientation(Configuration.ORIENTATION_PORTRAIT);
		} else if (checkedId == R.id.orientation_landscape && currOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			ProjectSelectionActivity.this.lockOrientation(Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// data can be null, as with the 401 path, and then prints as "null" here.
		Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Project Selection",
				"Requestcode: " + requestCode + ", resultCode: " +
						resultCode + ", data: " + data + ".", null));

		//Always clear the preferred project
		Global.getUser().setPreferredProject(null);
		Global.getUser().writeToFile();

		// Only a logout reported by the user info screen finishes here; any other code 2 result
		// falls through with nothing more done.
		if (requestCode == 2 && resultCode == UserInfoActivity.RESULT_USER_LOGGED_OUT) {
			finish();
		} else
		if (requestCode == 3) {
			switch (resultCode) {
			// These cases read extras from data, so they expect the GUI activity to have returned
			// an Intent.
			case GuiActivity.RESULT_PROJECT_UNAVAILABLE:
				String projectName = data.getStringExtra(GuiActivity.EXTRA_PROJECT_NAME);
				DialogBoxFactory.okDialog(this, getString(android.R.string.dialog_alert_title), getString(R.string.project_x_unavailable, projectName)).show();
				return;
			case GuiActivity.RESULT_XML_NOT_FOUND:
				String projectName2 = data.getStringExtra(GuiActivity.EXTRA_PROJECT_NAME);
				DialogBoxFactory.okDialog(this, getString(android.R.string.dialog_alert_title), getString(R.string.project_x_file_download_failed, projectName2)).show();
				return;
			case GuiActivity.RESULT_WRONG_ALARM_PIN:
			// Both codes log the user out and forward the same code and data to this activity's
			// caller.
			case GuiActivity.RESULT_SERVER_LOGOUT:
				Global.getUser().logoutUser();
				setResult(resultCode, data);
				finish();
				return;
			case GuiActivity.RESULT_GUI_UNAVAILABLE:
			case GuiActivity.RESULT_GUI_DISPLAY_FAILURE:
				// For RESULT_GUI_UNAVAILABLE the returned project id is matched against
				// listProjects; e.g. a match on the third project reopens GUI selection at index 2
				// with the shutdown reason. Without a match, and always for display failures, the
				// reason is shown in a dialog.
				String shutdownReason = data.getStringExtra(GuiActivity.EXTRA_SHUTDOWN_REASON);
				if (resultCode == GuiActivity.RESULT_GUI_UNAVAILABLE) {
					String changeToProject = data.getStringExtra(GuiActivity.EXTRA_PROJECT_ID);
					for (int i = 0; i < Global.getUser().listProjects.size(); ++i) {
						if (Global.getUser().listProjects.get(i).id.equals(changeToProject)) {
							Intent intent = new Intent(this, GuiSelectionActivity.class);
							intent.putExtra(BUNDLEKEY_PROJECTINDEX, i);
							intent.putExtra(GuiSelectionActivity.EXTRA_RESELECT_GUI_REASON, shutdownReason);
							startActivityForResult(intent, 3);
							return;
						}
					}
				}
				DialogBoxFactory.okDialog(this,
						getString(android.R.string.dialog_alert_title),
						shutdownReason).show();
				return;
			case GuiActivity.RESULT_GUI_CHANGE:
				// The skip flag is put on the activity's own intent; onResume, which follows this
				// callback, reads it and reopens the current project.
				data = getIntent(); //may be null
				if (data == null) {
					data = new Intent();
				}
				data.putExtra(BUNDLEKEY_OPENSINGLEPROJECT, true);
				return;
			case GuiActivity.RESULT_CONTROLLER_MOVED:
				// The dialog is shown and control leaves the switch; nothing else follows for this
				// code.
				DialogBoxFactory.okDialog(this, getString(android.R.string.dialog_alert_title), getString(R.string.controller_moved)).show();
				break;
			default:
				break;
			}
		}



	}
}
