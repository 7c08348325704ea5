/*
 * Keeps the signed-in account: login credentials, profile, projects and SIP account. writeToFile
 * stores it as JSON in the user-data file, with only the @Expose fields and never for the demo
 * user. The active project comes from overrideProject when one is set. Otherwise it comes from
 * currentProjectId, which is resolved against listProjects and cached in currentProject. demoUser
 * and currentProject carry no @Expose, so they are not saved.
 */
package no.torsadex.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.com.rest.response.SipConfiguration;
import no.torsadex.handlers.SipCredentialsHandler;
import no.torsadex.smartly.R;

public class User implements Serializable {

	private static final long serialVersionUID = -5635811513712052321L;
	/**
	 * Token that initDemoUser puts in place of real credentials.
	 */
	public static final String DEMOUSER_TOKEN = "cafebabe-0000-0000-0000-000000000000";
	@Expose
	@SerializedName("loginUsername")
	public String loginUsername = "";
	@Expose
	@SerializedName("token")
	public String token = "";
	@Expose
	@SerializedName("secret")
	public String secret = "";
	@Expose
	@SerializedName("serverAddress")
	private String serverAddress = "";
	@Expose
	@SerializedName(value = "id", alternate = { "userId" })
	public String id = "";
	@Expose
	@SerializedName("name")
	public String name = "";
	@Expose
	@SerializedName(value = "eMail", alternate = { "emailAddress" })
	public String eMail = "";
	@Expose
	@SerializedName("phone")
	public String phone = "";
	@Expose
	@SerializedName("oauthAccessToken")
	public String oauthAccessToken;
	@Expose
	@SerializedName("oauthRefreshToken")
	public String oauthRefreshToken;
	@Expose
	@SerializedName(value = "currentProjectId", alternate = "b")
	private String currentProjectId;
	@Expose
	@SerializedName(value = "listProjects", alternate = "projects")
	public List<Project> listProjects = new ArrayList<>();
	@Expose
	@SerializedName("updateMode")
	public int updateMode = -1;
	@Expose
	@SerializedName("overrideProject")
	private Project overrideProject;
	@Expose
	@SerializedName("sipAccountUsername")
	public String sipAccountUsername;
	@Expose
	@SerializedName("sipAccountUserId")
	public String sipAccountUserId;
	@Expose
	@SerializedName("sipPassword")
	public String sipPassword;
	@Expose
	@SerializedName("sipDomain")
	public String sipDomain;
	@Expose
	@SerializedName("sipProxy")
	public String sipProxy;
	@Expose
	@SerializedName("sipAccountOverride")
	public boolean sipAccountOverride;

	/**
	 * Not saved, so a user read back from file is never a demo user.
	 */
	private boolean demoUser;

	private Project currentProject;

	/**
	 * The match ignores case, and the list is searched before the override. A null projectId
	 * matches nothing and returns null.
	 */
	public Project getProject(String projectId) {
		for (Project p : listProjects) {
			if (p.id.equalsIgnoreCase(projectId))
				return p;
		}
		// A project the server selected is loaded on its own, before the list
		if (overrideProject != null && overrideProject.id.equalsIgnoreCase(projectId))
			return overrideProject;
		return null;
	}

	/**
	 * Only non-empty incoming values overwrite, so a partial response never blanks the profile.
	 * The result is written to file even when nothing changed.
	 */
	public void updateFrom(User user, boolean includeProjects) {
		if (!TextUtils.isEmpty(user.id))
			id = user.id;
		if (!TextUtils.isEmpty(user.name))
			name = user.name;
		if (!TextUtils.isEmpty(user.eMail))
			eMail = user.eMail;
		if (!TextUtils.isEmpty(user.phone))
			phone = user.phone;
		if (includeProjects)
			updateProjectList(user.listProjects);
		writeToFile();
	}

	/**
	 * This consumes newProjects. Matched entries are removed from it and merged into the existing
	 * Project objects, so references held elsewhere stay valid. Whatever remains in newProjects is
	 * appended as new.
	 */
	public void updateProjectList(List<Project> newProjects) {
		// Partner and OldProject entries are removed from the caller's list first, so they are
		// neither merged nor added.
		for (Iterator<Project> i = newProjects.iterator(); i.hasNext();) {
			Project p = i.next();
			if ("Partner".equalsIgnoreCase(p.access) || "OldProject".equalsIgnoreCase(p.access)) {
				i.remove();
			}
		}
		// Delete any removed projects
		List<Project> deleteList = new ArrayList<>();
		for (Project oldProject : listProjects) {
			boolean found = false;
			for (Iterator<Project> i = newProjects.iterator(); i.hasNext();) {
				Project p = i.next();
				// The ids are compared with case, unlike in getProject. For old [A, B] and new [B,
				// C], B is merged in place, A has its resources deleted and is dropped, and C is
				// appended, giving [B, C]. If an id appears twice in newProjects, one entry is
				// merged and the other is appended.
				if (oldProject.id.equals(p.id)) {
					found = true;
					oldProject.updateFrom(p);
					i.remove();
					break;
				}
			}
			if (!found) {
				Debugger.i("user", "Will delete " + oldProject);
				deleteList.add(oldProject);
			}
		}
		for (Project p : deleteList) {
			p.deleteResources();
		}
		listProjects.removeAll(deleteList);
		// Nothing is written to file here; updateFrom does that after calling this.
		listProjects.addAll(newProjects);
	}

	public void deleteResources() {
		for (Project p : listProjects) {
			p.deleteResources();
		}
	}

	/**
	 * Clears the fields in memory only; the caller must call writeToFile to save the change.
	 */
	public void clearSipDetails() {
		sipAccountUsername = null;
		sipAccountUserId = null;
		sipPassword = null;
		sipDomain = null;
		sipProxy = null;
		sipAccountOverride = false;
	}

	public boolean updateSipDetails(SipConfiguration sipConfig) {
		// TextUtils.equals treats two nulls as equal, so an unchanged config returns false and
		// nothing is assigned. sipAccountOverride is never touched, and nothing is written.
		if (TextUtils.equals(sipAccountUsername, sipConfig.username) && TextUtils.equals(sipAccountUserId, sipConfig.userId) && TextUtils.equals(sipPassword, sipConfig.password)
			&& TextUtils.equals(sipDomain, sipConfig.domain) && TextUtils.equals(sipProxy, sipConfig.proxy)) {
			return false;
		}
		sipAccountUsername = sipConfig.username;
		sipAccountUserId = sipConfig.userId;
		sipPassword = sipConfig.password;
		sipDomain = sipConfig.domain;
		sipProxy = sipConfig.proxy;
		return true;
	}

	public boolean hasSipDetails() {
		// User id and proxy are optional; a name, a password and a domain are enough.
		return !TextUtils.isEmpty(sipAccountUsername) && !TextUtils.isEmpty(sipPassword) && !TextUtils.isEmpty(sipDomain);
	}

	public void initDemoUser() {
		// deleteData runs while demoUser is still false, so the cleared state is saved. Once
		// demoUser is set, later writes are skipped and the real data on file stays cleared.
		deleteData();
		demoUser = true;
		token = DEMOUSER_TOKEN;
		secret = "demo";
		setServerAddress(Global.getContext().getString(R.string.demo_server));
	}

	public boolean isDemoUser() {
		return demoUser;
	}

	/**
	 * Synchronized so that concurrent saves do not interleave their writes to the same file.
	 */
	public synchronized void writeToFile() {
		if (demoUser) {
			return;
		}
		Gson gson =  new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String json = gson.toJson(this);

		Global.getFh().writeToFile(FileHandler.FileName.USERDATA, null, json);
	}

	@Override
	public String toString() {
		return "User [ id=" + id + ", email=" + eMail + ", token=" + token + ", secret=" + secret + ", serverAddress=" + getServerAddress() + "]";
	}

	public void deleteData() {
		token = null;
		secret = null;
		loginUsername = null;
		serverAddress = null;
		id = null;
		name = null;
		eMail = null;
		phone = null;
		currentProjectId = null;
		currentProject = null;
		overrideProject = null;
		clearSipDetails();
		demoUser = false;
		// Project resources are released before the list is cleared, since nothing would be left
		// to release afterwards. demoUser is reset before writeToFile so the cleared state is
		// actually saved.
		deleteResources();
		listProjects.clear();
		writeToFile();
	}

	/**
	 * Gets current active project
	 * 
	 * @return Project
	 */
	public Project getCurrentProject() {
		if (overrideProject != null) {
			return overrideProject;
		}
		// The lookup is cached only when it finds a project; a null result is tried again on the
		// next call.
		if (currentProject == null) {
			currentProject = getProject(currentProjectId);
		}
		return currentProject;
	}

	/**
	 * Sets the preferred project to be used. It may be overridden locally.
	 */
	public void setPreferredProject(Project project) {
		if (project != null) {
			currentProject = project;
			currentProjectId = project.id;
		} else {
			currentProject = null;
			currentProjectId = null;
		}
	}

	public ProjectGui getPreferredGui() {
		Project p = getCurrentProject();
		return p != null ? p.getCurrentGui() : null;
	}

	public ProjectController getPreferredMasterController() {
		return getCurrentProject() != null ? getCurrentProject().getMasterController() : null;
	}

	/**
	 * @return the server address
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * @param baseUrl
	 *            the server address to set
	 */
	public void setServerAddress(String baseUrl) {
		// The REST interface is rebuilt on every change, including the demo server set by
		// initDemoUser. deleteData sets the field directly and does not rebuild it.
		this.serverAddress = baseUrl;
		Global.getWebServiceCom().createRestInterface();
	}

	public void logoutUser() {
		// Runs before deleteData clears the token and the server address.
		Global.getWebServiceCom().sendDestroyToken();
		deleteData();
		SipCredentialsHandler.getInstance(Global.getContext()).logoutUser(true);
	}

	public String getCurrentProjectId() {
		if (overrideProject != null) {
			return overrideProject.id;
		}
		return currentProjectId;
	}

	/**
	 * Sets up an override project.
	 * 
	 * @param currentProjectId
	 * @return true if the project is already loaded, false if it needs loading
	 */
	public boolean setOverrideProject(String currentProjectId) {
		if (currentProjectId == null) {
			overrideProject = null;
			return false;
		}
		Project loaded = getProject(currentProjectId);
		if (loaded != null) {
			overrideProject = loaded;
			return true;
		} else if (overrideProject != null && overrideProject.listGuis.size() > 0) {
			// Already got one running, stick with it
			return true;
		}
		// Create it; it still needs loading
		overrideProject = new Project(currentProjectId);
		return false;
	}

	public Project getOverrideProject() {
		return overrideProject;
	}
}
