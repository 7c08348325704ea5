/*
 * Lets the user pick one of the current project's GUIs whose version is at least
 * Project.supportedGuiVersion(), then saves that choice and opens the matching GUI screen.
 * onCreate reads a project index from the launching intent, and each onResume rebuilds the
 * filtered list from the shared user's projects and pre-checks the project's current GUI. Pressing
 * the download button stores the checked GUI on the project, writes the user to file, sends device
 * status and telemetry, and starts LegacyGuiActivity for version 1 or Gui2Activity otherwise.
 * Whatever result that screen returns is passed to this activity's caller, and this page then
 * closes.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectGui;
import no.torsadex.gui1.LegacyGuiActivity;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.widget.DecoratedArrayAdapter;
import no.torsadex.widget.DialogBoxFactory;

public class GuiSelectionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * When this extra holds a non-empty message, onResume shows it once in an OK dialog.
     */
    public static final String EXTRA_RESELECT_GUI_REASON = "reselectReason";
    /**
     * Stays -1 when no extras were passed, so onResume leaves the list empty and project null.
     */
    private int projectIndex = -1;
    private TextView versionText;
    private Button downloadButton;
    private ListView guiListView;
    private DecoratedArrayAdapter<ProjectGui> guiAdapter;
    /**
     * Assigned only in onResume when projectIndex is in range. onClick can only see a checked row
     * in that case, so it is set whenever onClick uses it.
     */
    private Project project;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gui_selection_linear);
        versionText = findViewById(R.id.ttv_version);

        versionText.setText(BuildConfig.VERSION_NAME);
        downloadButton = findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(this);

        //Smartly Panel shows a header with a back button on this page.
        if (BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Bundle.getInt returns 0 for a missing key, so extras without this key select the
            // first project.
            this.projectIndex = args.getInt(ProjectSelectionActivity.BUNDLEKEY_PROJECTINDEX);
        }
        this.guiListView = findViewById(R.id.lvw_guiList);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        String reselectReason = null;
        if (intent != null) {
            reselectReason = intent.getStringExtra(EXTRA_RESELECT_GUI_REASON);
            // Clearing the intent makes the dialog appear only on the first resume. Later resumes
            // see a null intent, which the null check handles. projectIndex was already read in
            // onCreate, so clearing the intent does not lose it.
            setIntent(null);
        }
        if (!TextUtils.isEmpty(reselectReason)) {
            DialogBoxFactory.okDialog(this,
                    getString(android.R.string.dialog_alert_title), reselectReason).show();
        }

        // Guards against an index that no longer fits the list, for example after the project list
        // shrank.
        if ((projectIndex >= 0) && (projectIndex < Global.getUser().listProjects.size())) {
            project = Global.getUser().listProjects.get(projectIndex);
            List<ProjectGui> filteredGuis = new ArrayList<>();
            // With a supported version of 2, GUIs with versions 1, 2 and 3 leave only 2 and 3 in
            // the list.
            int supportedVersion = Project.supportedGuiVersion();
            for (ProjectGui gui : project.listGuis) {
                if (gui.version >= supportedVersion) {
                    filteredGuis.add(gui);
                }
            }
            // Converts 64 dp to pixels. On a display with density 2.0 this gives 128 px, used for
            // both the row decoration and the selector size.
            int px64 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64F, getDisplayMetrics());
            guiAdapter = new DecoratedArrayAdapter<>(this, R.layout.list_item_simpletext, filteredGuis, px64);
            guiListView.setAdapter(guiAdapter);
            guiListView.setSelector(Utils.getListSelector(getResources(), px64, px64));
            guiListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            ProjectGui curGui = project.getCurrentGui();
            if (curGui != null) {
                // Compares by id because the adapter holds GUI objects from the list, not
                // necessarily the current GUI's instance.
                for (int i = 0; i < guiAdapter.getCount(); i++) {
                    if (guiAdapter.getItem(i).id.equals(curGui.id)) {
                        guiListView.setItemChecked(i, true);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Returns -1 when no row is checked, so pressing the button then does nothing.
        int selectedPos = guiListView.getCheckedItemPosition();
        if (selectedPos >= 0) {
            selectedPos = Utils.clamp(selectedPos, 0, guiAdapter.getCount() - 1);
            ProjectGui gui = guiAdapter.getItem(selectedPos);
            // The choice is stored and persisted before reporting and navigating, so the status
            // report and the next screen see the new GUI.
            project.setCurrentGui(gui);
            Global.getUser().writeToFile();

            Global.getWebServiceCom().sendReportDeviceStatus();
            Global.getWebServiceCom().postTelemetry(new TelemetryMessage("GUI Selection", "Selected project: " + project.id + ", GUI: " + gui.id, null));

            Intent intent;
            // Only version 1 uses the legacy screen; any other version goes to Gui2Activity.
            if (gui.version == 1) {
                intent = new Intent(this, LegacyGuiActivity.class);
            }
            else {
                intent = new Intent(this, Gui2Activity.class);
            }
            intent.putExtra(GuiActivity.EXTRA_PROJECT_ID, project.id);
            intent.putExtra(GuiActivity.EXTRA_GUI_ID, gui.id);
            //Force all images to be downloaded again.
            intent.putExtra(ProjectSelectionActivity.KEY_FORCEIMAGEDOWNLOAD, true);
            // The request code is not checked in onActivityResult.
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Every result, for any request code, is forwarded unchanged, so leaving the GUI screen also
     * closes this selection page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Pass the result on to the caller and close this page.
        setResult(resultCode, data);
        finish();
    }
}
