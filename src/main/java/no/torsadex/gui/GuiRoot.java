/*
 * Acts as the root container of the parsed GUI tree and ties pages, panels, controls and
 * controller commands together. init must run first: it sets the DPI scaling, back stack, view and
 * gesture detector, starts a 30 second profile tag check and publishes the singleton; startDrawing
 * then starts the periodic tasks, shows the start page and refreshes everything. navigateToPage
 * keeps a stack of page ids for back navigation and tells listeners in navigationListeners which
 * group and page were left and entered. processTCPcommand compares profile tags, updates alarm and
 * door controls found by matchId, plays sounds, or passes other commands to matchIdListeners on
 * the view thread. The periodic tasks share one lazily created single-thread executor that
 * stopTasks cancels and shuts down.
 */
package no.torsadex.gui;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.activities.ProfileMismatchActivity;
import no.torsadex.com.Com;
import no.torsadex.com.ControllerCommand;
import no.torsadex.download.DownloadOrder;
import no.torsadex.gui.drawing.ContainerView;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.handlers.AuthenticatorCollection;
import no.torsadex.handlers.UrlMatchIdHandler;
import no.torsadex.handlers.WeatherHandler;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * GuiElement that is container for all other GuiElements - our root
 */
public class GuiRoot extends Container
{
	
	//-----------------------------------------------------------------------------------
	static public ScheduledExecutorService controllerProfileTagChecker;
	/**
	 * Set at the very end of init, so getInstance returns null until the first init has finished.
	 */
	private static GuiRoot instance;
	/**
	 * Ids of pages to return to on PreviousPage, with the most recently left page on top.
	 */
	protected Stack<String> navigationStack;
	
	/**
	 * Physical pixels per 1/160 inch on each axis, e.g. an xdpi of 320 gives a width factor of
	 * 2.0.
	 */
	public float dpiScaleFactorHeight;
	public float dpiScaleFactorWidth;
	/**
	 * Size of the GUI area in units of 1/160 inch, derived in init from the pixel size passed in.
	 */
	protected float guiAreaHeight;
	protected float guiAreaWidth;	
	protected GuiPage currentPage;
	public Gui2Activity guiActivity;
	@Attribute(required = false)
	public boolean scaleText;
	/**
	 * If this attribute is null, getStartPageId replaces it with the id of the first child page.
	 */
	@Attribute(name="startPageId")
	protected String startPageId;
	/**
	 * Taken from the "ID=" line of a header command; must equal profileTag for compareProfileTags
	 * to report a match.
	 */
	public String controllerProfileTag;
	public ArrayList<DownloadOrder>downloadOrders;
	/**
	 * At most one overlay is tracked; it is cleared on every navigation, by dismissOverlay and
	 * when that same panel is closed.
	 */
	private GuiPanel overlayPanel;
	@Attribute(required=false,name="profileTag")
	public String profileTag;
	@ElementList(entry = "SymbolTables", inline = true, required = false)
	public ArrayList<GuiSymbolTable> symbolTableList = new ArrayList<GuiSymbolTable>();
	/**
	 * Created on demand by getExecutor and shut down by stopTasks; the curtime, url and weather
	 * tasks and every task from scheduleRecurringTask run on its single thread.
	 */
	ScheduledExecutorService tasksExecutor;
	ScheduledFuture curtimeTask;
	ScheduledFuture urlMatchTask;
	ScheduledFuture weatherTask;
	/**
	 * Futures from scheduleRecurringTask, kept so that stopTasks can cancel them.
	 */
	ArrayList<ScheduledFuture> recurringTasks;
	
	
	public AuthenticatorCollection authHandlers = new AuthenticatorCollection();
	public HashMap<String, WeatherHandler> weatherHandlers = new HashMap<String, WeatherHandler>();
	
	/**
	 * Searched linearly by getControlWithMatchId and refreshed in full by refreshControlElements.
	 */
	public HashMap<String, GuiElement> controls = new HashMap<String, GuiElement>();
	
	/**
	 * Keyed by group, page or panel id; each listener gets EQUAL or NOT_EQUAL navigation
	 * notifications for its key.
	 */
	protected HashMap<String, ArrayList<GuiBase>> navigationListeners = new HashMap<String, ArrayList<GuiBase>>();
	/**
	 * Keyed by the matchId that commands carry in parts[1], plus the special keys "curtime" and
	 * "url" read by the periodic tasks.
	 */
	protected HashMap<String, ArrayList<GuiBase>> matchIdListeners = new HashMap<String, ArrayList<GuiBase>>();
	/**
	 * The only lookup used by findGuiBaseWithId, so navigation and panel calls can reach only
	 * elements whose ids are in this map.
	 */
	protected HashMap<String, GuiBase> guiBasePerId = new HashMap<String, GuiBase>();
	
	/**
	 * Guarded by its own monitor because views are added from download notifications while the UI
	 * thread drains the list.
	 */
	private final ArrayList<GuiBaseView> waitingViews = new ArrayList<GuiBaseView>();
	
	public boolean isInitXMLParsedSuccesfully; // set once the init xml has been parsed
	protected GuiSymbolTable currentSymbolTable;
	public double density;
	private GestureDetector gestureDetector;
	/**
	 * Set by startDrawing once the start page has been navigated to, just before the first full
	 * refresh.
	 */
	public boolean isFinishedWithFirstTimeDrawing = false;
	
	/**
	 * Must run before any other method, since navigationStack, guiActivity and the view are only
	 * created here; width and height are in pixels.
	 */
	public void init(Gui2Activity guiActivity, int width, int height)
	{
		this.guiActivity = guiActivity;
		DisplayMetrics dm = guiActivity.getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		density = dm.density;
		// Dividing by 160 turns DPI into a scale factor relative to a 160 DPI screen.
		dpiScaleFactorWidth =  dm.xdpi / 160f;
		dpiScaleFactorHeight = dm.ydpi / 160f;
		Debugger.i("resolution", "Resolution: W[" + widthPixels + "] H[" + heightPixels + "] DPI: w[" + xdpi + "] h[" + ydpi + "], DPI scale factor W[" + dpiScaleFactorWidth + "] H[" + dpiScaleFactorHeight + "] phys size W[" + ((widthPixels / xdpi) * 2.54) + "cm] H[" + ((heightPixels / ydpi) * 2.54) + "cm] density " +density);
		isInitXMLParsedSuccesfully = false;
		navigationStack = new Stack<String>();
		downloadOrders = new ArrayList<DownloadOrder>();
		currentSymbolTable = null;
		// E.g. a 1080 pixel wide area at a width factor of 2.0 gives a guiAreaWidth of 540.
		guiAreaWidth = width/dpiScaleFactorWidth;
		guiAreaHeight = height/dpiScaleFactorHeight;
		currentPage = null;
		// Marks this container as its own root, so elements that ask for the root reach this
		// object.
		this.root = this;	// we are root
		guiBaseView = createView();
		createGestureDetector(guiActivity);
		// Replaces any checker left by an earlier init, since the checker is static.
		startUpdateControllerProfileTag(30);
		instance =  this;
		
	}
	
	@Override
	protected GuiBaseView createView()
	{
		// The root's view is built on the activity's content view, so the whole tree is drawn into
		// it.
		return new ContainerView(this, guiActivity.activityContentView);
	}
	
	/**
	 * Should be called by views waiting for data being downloaded, will be updated when receiving file downloaded notification
	 */
	public void addViewWaitingForImage(GuiBaseView view)
	{
		synchronized (waitingViews)
		{
			Debugger.v("images", "Adding " + view + " to list of waiting views");
			if (!waitingViews.contains(view))
			{
				waitingViews.add(view);	
			}
		}
	}
	
	public static GuiRoot getInstance() {
		return instance;
	}
	
	public void notifyWaitingViews()
	{
		synchronized (waitingViews)
		{
			// The refresh runs later on the UI thread because views may only be touched there. It
			// takes the batch and clears the list under the lock, so each batch of views is served
			// once and a view added meanwhile waits for the next notification.
			guiActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<GuiBaseView> views;
					synchronized (waitingViews)
					{
						views = new ArrayList<GuiBaseView>(waitingViews);
						waitingViews.clear();
					}
					// Each view first drops its current images and then loads them again, so it
					// picks up the files that have just arrived.
					for (GuiBaseView view : views)
					{
						Debugger.v("images", "Request " + view + " to refresh its images");
						view.freeImages();
						view.updateImages();
					}
				}
				
			});
			
		}
	}
	
	//-----------------------------------------------------------------------------------
	//--------- MAIN METHODS -------------------------------------------------------------
	
	public void startDrawing()
	{
		startTasks();
		navigateToPage(getStartPageId(), false);
		isFinishedWithFirstTimeDrawing = true;
		sendRefresh();
	}
	
	//Finds panel with matching id and show it
	public void openPanel(String panelId)
	{
		// Unknown ids and ids of elements that are not panels are ignored; the panel is not
		// recorded as the overlay here.
		GuiBase guiElement = findGuiBaseWithId(panelId);
		if (guiElement != null)
		{
			if (guiElement instanceof GuiPanel)
			{
				GuiPanel panel = (GuiPanel)guiElement;
				panel.show();
			}
		}
	}

	public void closePanel(String panelId)
	{
		GuiBase guiElement = findGuiBaseWithId(panelId);
		if (guiElement != null)
		{
			if (guiElement instanceof GuiPanel)
			{
				GuiPanel panel = (GuiPanel)guiElement;
				panel.hide();
				// Clearing the reference stops dismissOverlay and onBackPressed from hiding an
				// already closed panel.
				if (panel == overlayPanel)
				{
					overlayPanel = null;
				}
			}
		}
	}
	
	/**
	 * The group picks the page for contentId; navigation is not user initiated, so if that page is
	 * already shown nothing is refreshed.
	 */
	public void navigateToGroup(String groupId, String contentId)
	{
		GuiBase guiElement = findGuiBaseWithId(groupId);
		
		Debugger.d("navigation", "Navigate to group " + guiElement);

		if (guiElement != null)
		{
			if (guiElement instanceof GuiGroup)
			{
				GuiGroup guiGroup = (GuiGroup)guiElement;
				GuiPage page = guiGroup.getBestPageToNavigateTo(contentId);
				if (page != null)
				{
					if (page.id != null)
					{
						navigateToPage(page.id, false);
					}
				}
			
			}
		}
	}
	
	/**
	 * Compare if profileTag in gui.xml matched profileTag from controller
	 */
	public boolean compareProfileTags()
	{
		// Returns false when either tag is missing, so an unparsed header counts as a mismatch.
		if (this.controllerProfileTag != null && this.profileTag != null)
		{
			if(this.profileTag.equals(this.controllerProfileTag))
			{
				return true;
			}
			else 
			{
				return false;
			}
		}
		else 
		{
			return false;
		}
	}

	/**
	 * Returns true when the page changed, the activity was shut down, or a visible web view
	 * consumed the back key; returns false for an empty id, the current page, an unknown id or an
	 * element that is not a page.
	 */
	public boolean navigateToPage(String pageId, boolean userInitiated)
	{
		// The overlay is dropped before any check, so even a failed navigation hides it from
		// tracking.
		setOverlay(null); // When we navigate, overlay should disappear
		String targetPageId = pageId;
		Debugger.d("navigation", "GuiRoot.navigateToPage " + targetPageId + ", navStackSize " + navigationStack.size());
		if (TextUtils.isEmpty(pageId))
		{
			Crashlytics.logException(new RuntimeException("Tried to navigate to page, but id was null"));
			return false;
		}
		// Going to the page already shown refreshes it only when the user asked, e.g. by a swipe
		// or the back key.
		if (currentPage != null && pageId.equals(currentPage.id))
		{
			Debugger.w("navigation", "Tried to go to page we're already on (" + pageId + "). Do a refresh instead=" + userInitiated);
			if (userInitiated) {
				currentPage.sendRefresh();
			}
			return false;
		}
		// The SystemPage id, matched ignoring case, closes the activity instead of showing a page.
		if (targetPageId.equalsIgnoreCase(GuiBase.EnumGuiNavigationConstants.SystemPage.toString()))
		{
			getGuiActivity().shutDownActivity(0);
			return true;
		}
		
		GuiBase guiElement = null;

		if (targetPageId.equalsIgnoreCase(GuiBase.EnumGuiNavigationConstants.PreviousPage.toString()))
		{
			// Let a visible web view handle back navigation first
			final View webView = guiActivity.findViewById(R.id.visible_webview);
			if (webView != null) {
				if (webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))) {
					return true;
				}
			}
			if (navigationStack.size() > 0)
			{
				// The id is popped before it is looked up, so an id that no longer resolves is
				// dropped from the stack.
				String topOfStack = navigationStack.pop();
				Debugger.d("navigation", "Navigate back from " + currentPage.id + " to " + topOfStack);
				guiElement = findGuiBaseWithId(topOfStack);
			}
			else 
			{
				Debugger.e("navigation", "Tried to navigate back from " + (currentPage != null ? currentPage.id : "null") + ", but navStack is empty");
				guiElement = null;
			}
		} else {
			guiElement = findGuiBaseWithId(targetPageId);
			if (guiElement != null) {
				Debugger.d("navigation", "Navigates to: " + guiElement.id);
			}
			
			// The current page is pushed only when it is not already on top. E.g. stack [A] while
			// on B and going to C: A differs from B, so B is pushed, giving [A, B].
			if (currentPage != null && guiElement != currentPage && (navigationStack.size() == 0 || (!navigationStack.peek().equalsIgnoreCase(currentPage.id))))
			{
				Debugger.d("navigation", "Pushing " + currentPage.id + " on stack as we move to " + pageId);
				
				// When the target is already on the stack, the stack is cut from that entry on.
				// E.g. stack [A, B, C] while on D and going to B: indexOf(B) is 1, so entries 1
				// and 2 go, leaving [A], and back from B returns to A.
				if(navigationStack.contains(pageId)) {
					//Let's assume we want to navigate back to this page
					navigationStack.subList(navigationStack.indexOf(pageId), navigationStack.size()).clear();
				} else {
					navigationStack.push(currentPage.id);	
				}
				
				Debugger.d("navigation", "Top of stack is now " + (navigationStack.isEmpty() ? "empty" : navigationStack.peek()));
			}
		}
		
		if (guiElement != null)
		{
			if (guiElement instanceof GuiPage)
			{
				// Old group and page are captured before currentPage changes, since
				// notifyNavigation needs both the left and the entered ids.
				String oldGroup = currentPage != null && currentPage.getParentGroup() != null ? currentPage.getParentGroup().id : null;
				String oldPage = currentPage != null ? currentPage.id : null;
				String newGroup = guiElement.getParentGroup() != null ? guiElement.getParentGroup().id : null;
				Debugger.i("navigation", "navigateToPage() - Navigating to page: [" + guiElement.id + "] text [" + guiElement.text + "], parent group [" + newGroup + "]");

				this.currentPage = (GuiPage) guiElement;

				// Sibling pages are hidden before this page is made visible, so only one page of a
				// parent shows after the redraw.
				currentPage.showParentHideSiblings(); // Make sure visibility of other pages is updated to correctly reflect state
				currentPage.setRecursiveVisibility(true, true);
				drawView();		// redraw the entire tree
				// Listeners are told after the redraw, so anything they change is applied to the
				// new page.
				notifyNavigation(oldGroup, oldPage, newGroup, guiElement.id); // notify anyone interested in the page we are going to and the page we came from
				return true;
			} else {
				Debugger.d("navigation", "navigateToPage() - ERROR - No page found for ID: [" + pageId + "]");
				return false;
			}
		} else {
			return false;
		}
	}

	//-----------------------------------------------------------------------------------
	//--------- UI METHODS ------------------------------------------------------------
	
	public GuiBase findGuiBaseWithId(String guiId)
	{
		// Returns null for an id that is not in the map.
		return this.guiBasePerId.get(guiId);
	}

	/**
	 * A null elementType matches any type; matchId must not be null. If several controls share the
	 * matchId, the HashMap's iteration order decides which one is returned.
	 */
	public GuiElement getControlWithMatchId(GuiElement.EnumGuiElementType elementType, String matchId)
	{
		for (GuiElement element : controls.values())
		{
			if ((elementType == null || element.elementType == elementType) && matchId.equals(element.matchId))
			{
				return element;
			}
		}
		
		return null;
	}

	/**
	 * Only records the panel; showing or hiding it is left to the caller.
	 */
	public void setOverlay(GuiPanel panel)
	{
		Debugger.d("overlay", "Set overlay " + (panel !=  null ? panel.id : null));
		overlayPanel = panel;
	}
	
	public GuiPanel getCurrentOverlay()
	{
		return overlayPanel;
	}
	
	/**
	 * Minimum horizontal swipe in units of 1/160 inch; multiplied by density in onFling, e.g. 20
	 * at density 3.0 needs more than 60 pixels.
	 */
	final private int SWIPE_MIN_DISTANCE = 20;
	/**
	 * Built at most once; later calls keep the first detector.
	 */
	public void createGestureDetector(Gui2Activity guiActivity) {
		if (gestureDetector != null) {
			return;
		}
		gestureDetector = new GestureDetector(guiActivity, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { //Fling=swipe
            	
            	// Flings that are more vertical than horizontal, or that lack a start or end event
            	// or a current page, are left for other handlers.
            	if ((currentPage == null || e1 == null || e2 == null ) || Math.abs(velocityY) > Math.abs(velocityX)) {
            		Debugger.d("gestures", "Early return, " + currentPage + ", " + velocityX + ", " + velocityY);
            		return false;
            	}
            	
                double swipeDistance = ((e2.getX() - e1.getX()));
                // A positive distance means the finger moved from left to right, which leads to
                // the page returned by getRightPage.
                if (swipeDistance > SWIPE_MIN_DISTANCE * density) //Swipe from left to right
                {
                	Debugger.d("gestures", "Swipe right, right page=" + currentPage.getRightPage());
                	if(currentPage.getRightPage() != null)
                	{
                		GuiRoot.this.navigateToPage(currentPage.getRightPage(), true); 
                		return true;
                	}
                }	
                else if (swipeDistance < (-SWIPE_MIN_DISTANCE * density)) //Swipe from right to left
                {   	
                	Debugger.d("gestures", "Swipe left, left page=" + currentPage.getLeftPage());
                	if(currentPage.getLeftPage() != null)
                	{
                		GuiRoot.this.navigateToPage(currentPage.getLeftPage(), true); 
                		return true;
                	}
                }

                // Swipes too short, or without a neighbour page in that direction, are not
                // consumed.
                return false;
            }
        });
	}
	
	/**
	 * Returns true when an overlay was hidden, which lets onBackPressed treat the back key as
	 * consumed.
	 */
	public boolean dismissOverlay()
	{
		if (overlayPanel != null)
		{
			overlayPanel.hide();	// Overlay should always be specified by a panel
			overlayPanel = null;
			return true;
		} else {
			return false;
		}
	}
	
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}
	
	//-----------------------------------------------------------------------------------
	//--------- GETTERS / SETTERS ---------------------------------------------------
	//-----------------------------------------------------------------------------------
	
	//returns the non-empty file for the image name in the gui directory, or null
	public File getFileForImageName(String name) {
		if (name == null) {
			Debugger.e("resource", "GuiRoot.getFileForImageName received image name null");
			return null;
		}
		File profileContentDir = guiActivity.getSelectedGui().getGuiDir();
		File imagePath = new File(profileContentDir, name);
		if (!imagePath.exists() || imagePath.length() <= 0) {
			Debugger.e("resource", "getFileForImageName()- ERROR - NOT FOUND File for image name [" + name + "]");
			return null;
		}
		
		return imagePath;
	}

	/**
	 * Find the symbol table referenced by the given match id
	 */
	public GuiSymbolTable getSymbolTable(String matchId)
	{
		//Symbol table is in the form of "%st:$id"
		String strippedId = matchId.replaceAll(".*%st:(\\d+)", "$1");
		try
		{
			int id = Integer.parseInt(strippedId);
			for (GuiSymbolTable symbolTable : symbolTableList)
			{
				if (symbolTable.id == id)
				{
					return symbolTable;
				}
			}
		} catch (NumberFormatException e) {
			Debugger.e(e, "Unable to parse " + matchId + " (stripped version:" + strippedId + ")");
		}
		return null;
	}

	/**
	 * Find the symbol table with the given id
	 */
	public GuiSymbolTable getSymbolTableWithId(int id)
	{
		for (GuiSymbolTable symbolTable : symbolTableList)
		{
			if (symbolTable.id == id)
			{
				return symbolTable;
			}
		}
		return null;
	}
	
	/**
	 * Null when the match id names no known table; otherwise the table decides the result for an
	 * unknown symbol id.
	 */
	public GuiSymbol getSymbolInTable(String tableMatchId, int id)
	{
		GuiSymbolTable table = getSymbolTable(tableMatchId);
		if (table != null)
		{
			return table.getSymbolWithId(id);
		} else {
			return null;
		}
	}

	/**
	 * A "set_alarmstatus <matchId> <value>" command stores the requested value on the matching
	 * alarm before it is sent; such a command with fewer than three parts is logged and not sent
	 * at all.
	 */
	public void sendServerCommand(ControllerCommand command, boolean retryUntilReceivedOK) {
		if (command.toString().startsWith("set_alarmstatus")) {
			String[] parts = command.toString().split(" ");
			if (parts.length < 3) {
				Debugger.e("alarm", "Unknown command " + command);
				return;
			}
			GuiElement alarmElement = getControlWithMatchId(GuiElement.EnumGuiElementType.Alarm, parts[1]);
			if (alarmElement != null) {
				alarmElement.setRequestedControlValue(parts[2]);
			}
		}
		guiActivity.sendServerCommand(command, retryUntilReceivedOK);		
	}

	@Override
	public void sendRefresh() {
		refreshControlElements();
		super.sendRefresh();
	}

	public void refreshControlElements() {
		for (GuiElement control: controls.values()) {
			control.sendRefresh();
		}
	}	
	
	/**
	 * Called when we have received a command from our activity
	 * Send to relevant elements if there are any listeners
	 */
	@Override
	public void processTCPcommand(final String[] parts)
	{
		Debugger.d("command", "Process command " + Utils.arrayToString(parts));
		if(parts.length > 0 && (parts[0].startsWith("HEADER") || parts[0].startsWith("Version")))
		{
			String[] headerinfo = parts[0].split("\n");
			for(int i=0; i<headerinfo.length; i++)
			{
				if(headerinfo[i].startsWith("ID") && headerinfo[i].split("=").length == 2)
				{
					this.controllerProfileTag = headerinfo[i].split("=")[1].trim();
					
				}
			}
			
			Debugger.d("profile", "GuiProfileTag: " + profileTag);
			Debugger.d("profile", "ControllerProfileTag: " + controllerProfileTag);
			
			// On a match, a mismatch screen that is still active is told to close; on a mismatch,
			// the activity is asked to show one.
			if(compareProfileTags())
			{
				if(ProfileMismatchActivity.active == false)
				{
					//No mismatch screen to dismiss
					return;
				}
				
				if(guiActivity != null && ProfileMismatchActivity.getInstance()!= null)
				{
					ProfileMismatchActivity.getInstance().onProfileMatch();
				}
			}
			else
			{
				if(guiActivity != null)
				{
					guiActivity.onProfileMismatch();
				}
			}
			return;
		}
					
		// After this refresh the same command still runs through the checks below.
		if (parts.length > 0 && parts[0].equals("restored_finished")) {
			sendRefresh();
		}
		// Form is "alarmstatus <matchId> <status>". A bad PIN clears the requested value and shows
		// a toast; any other known status becomes the alarm's control value.
		if (parts[0].equals("alarmstatus") && parts.length >=3) {
			if (ControllerCommand.KNOWN_ALARM_STATUS.contains(parts[2])) {
				GuiElement alarmElement = getControlWithMatchId(GuiElement.EnumGuiElementType.Alarm, parts[1]);
				if(parts[2].equals("badpin")) {
					if (alarmElement != null) {
						alarmElement.clearRequestedControlValue();
					}
					guiActivity.makeLongToast(Global.getString(R.string.alarm_status_invalid_pin));
				}
				else {
					if (alarmElement != null) {
						alarmElement.setControlValue(parts[2]);
					} else {
						Debugger.e("alarm", "Unable to find alarm element with id " + parts[1]);
					}
				}
									
			} else {
				Debugger.e("alarm", "Unknown alarm status " + parts[2]);
			}
		}
		else if (parts[0].equals("door_status") && parts.length >=3) {
			if (ControllerCommand.KNOWN_DOOR_STATUS.contains(parts[2])) {
				GuiElement element = getControlWithMatchId(GuiElement.EnumGuiElementType.Door, parts[1]);
				if (element != null) {
					element.setControlValue(parts[2]);
				} else {
					Debugger.e("door", "Unable to find door with id " + parts[1]);
				}
			} else {
				Debugger.e("door", "Unknown door status " + parts[2]);
			}
		} else if (parts[0].equals("door_event") && parts.length >= 2) {
			GuiElement element = getControlWithMatchId(GuiElement.EnumGuiElementType.Door, parts[1]);
			if (element != null) {
				for (GuiBase guiBase : element.getControlValueChangeListeners()) {
					if (guiBase instanceof GuiElement && ((GuiElement)guiBase).elementType == GuiElement.EnumGuiElementType.Webpage) {
						guiBase.sendRefresh();
					}
				}
			}
		} else if (parts[0].equals("play_sound") && parts.length >= 2) {
			if (parts[1].startsWith("doorbell_")) {
				parts[1] = parts[1].substring("doorbell_".length());
			}
			final GuiElement sound = getControlWithMatchId(GuiElement.EnumGuiElementType.None, parts[1]);
			if (sound != null && sound instanceof PlaySound) {
				// Playback is posted to the content view, so it runs on that view's thread and not
				// on the caller's.
				if (containerView != null)
					this.containerView.getContentView().post(new Runnable() {
						
						@Override
						public void run() {
							((PlaySound) sound).play();
						}
					});
			}
		}
		else if(parts.length > 5)
		{
			ArrayList<GuiBase> list = this.matchIdListeners.get(parts[1]);
			if (list != null)
			{
				for (final GuiBase element : list)
				{	
					if (containerView != null)
					this.containerView.getContentView().post(new Runnable()
					{

						@Override
						public void run()
						{
							element.processTCPcommand(parts);
						}
					});	
				}
			}			
			return;
		}
	}
	
	
	/**
	 * The flag set here lets the periodic profile tag check start sending requests.
	 */
	public void onParseComplete()
	{
		this.isInitXMLParsedSuccesfully = true;
		onParseComplete(this);
	}

	/**
	 * Lists the missing files of the whole parsed tree again, as parsing did element by element.
	 */
	public void addTreeImagesAndFilesToList()
	{
		addTreeImagesAndFilesToList(this);
	}

	private static void addTreeImagesAndFilesToList(GuiBase element)
	{
		element.addAllImagesAndFilesToList();
		for (GuiBase child : element.childElementList)
			addTreeImagesAndFilesToList(child);
	}
	
	
	/**
	 * Order is leave old group, enter new group, leave old page, enter new page; if both pages
	 * share a group, that group gets NOT_EQUAL and then EQUAL. Null or empty ids are skipped.
	 */
	public void notifyNavigation(String oldGroup, String oldPage, String newGroup, String newPage) {
		ArrayList<GuiBase> list = null;
		
		if (!TextUtils.isEmpty(oldGroup)) {
			list = navigationListeners.get(oldGroup);
			if (list != null) {
				for (GuiBase listener : list) {
					Debugger.v("navigation", "Leaving group " + oldGroup + ", notify " + listener);
					listener.notifyNavigation(GuiState.MatchProperty.GROUP, GuiState.MatchType.NOT_EQUAL, oldGroup);
				}
			}
		}
		
		if (!TextUtils.isEmpty(newGroup)) {
			list = navigationListeners.get(newGroup);
			if (list != null) {
				for (GuiBase listener : list) {
					Debugger.v("navigation", "Entering group " + newGroup + ", notify " + listener);
					listener.notifyNavigation(GuiState.MatchProperty.GROUP, GuiState.MatchType.EQUAL, newGroup);
				}
			}
		}

		if (!TextUtils.isEmpty(oldPage)) {
			list = navigationListeners.get(oldPage);
			if (list != null) {
				for (GuiBase listener : list) {
					Debugger.v("navigation", "Leaving page " + oldPage + ", notify " + listener);
					listener.notifyNavigation(GuiState.MatchProperty.PAGE, GuiState.MatchType.NOT_EQUAL, oldPage);
				}
			}
		}
		
		if (!TextUtils.isEmpty(newPage)) {
			list = navigationListeners.get(newPage);
			if (list != null) {
				for (GuiBase listener : list) {
					Debugger.v("navigation", "Entering page " + newPage + ", notify" + listener);
					listener.notifyNavigation(GuiState.MatchProperty.PAGE, GuiState.MatchType.EQUAL, newPage);
				}
			}
		}
		
	}

	/**
	 * Visible panels send EQUAL and hidden ones NOT_EQUAL to listeners keyed by the panel name.
	 */
	public void notifyPanelVisibilityChange(String containerName, boolean newVisibility) {
		ArrayList<GuiBase> list = navigationListeners.get(containerName);
		if (list != null) {
			for (GuiBase listener : list) {
				Debugger.v("navigation", "Panel " + containerName + " setVisible=" + newVisibility + ", notify " + listener);
				listener.notifyNavigation(GuiState.MatchProperty.PANEL, newVisibility ? GuiState.MatchType.EQUAL : GuiState.MatchType.NOT_EQUAL, containerName);
			}
		}
	}	
	
	public Gui2Activity getGuiActivity()
	{
		return this.guiActivity;
	}
	
	// return true if we regard the event as intercepted and consumed
	public boolean onBackPressed() {
		boolean returnValue = dismissOverlay();
		if (!returnValue) {
			returnValue = navigateToPage(GuiBase.EnumGuiNavigationConstants.PreviousPage.toString(), true);
		}
		return returnValue;
	}

	/**
	 * Return startPageId, or if no page assigned as startPageId we assume caller wants first page
	 */
	public String getStartPageId()
	{
		if (startPageId == null)
		{
			for (GuiBase element : this.childElementList)	// use first page (if any) we find
			{
				if (element instanceof GuiPage)
				{
					startPageId = element.id;
					break;
				}
					
			}
			Debugger.e("gui", "No start page specified, so we picked " + startPageId); 
		}
		return startPageId;
	}
	
	/**
	 * Refreshes the "curtime" listeners once a second, starting at once; a task still running is
	 * not started again.
	 */
	protected void startCurtimeTask()
	{
		if (curtimeTask == null || curtimeTask.isDone())
		{
			curtimeTask = getExecutor().scheduleAtFixedRate(new Runnable()
			{
				ArrayList<GuiBase> listeners;
				@Override
				public void run()
				{
					// The listener list is fetched once and then kept, so a different list later
					// put under "curtime" is not seen.
					if (listeners == null)
					{
						listeners = matchIdListeners.get("curtime");
					}
					if (listeners != null)
					{
						for (GuiBase guiBase : listeners)
						{
							guiBase.sendRefresh();
						}
					}
				}
				
			}, 0, 1, TimeUnit.SECONDS);
		}
	}
	/**
	 * Any earlier checker is shut down, then a new one sends "d_head" every
	 * checkIntervalInSeconds, but only after parsing and while the service is connected with LOCAL
	 * or REMOTE status.
	 */
	public void startUpdateControllerProfileTag(int checkIntervalInSeconds)
	{
		if (controllerProfileTagChecker != null)
		{
			controllerProfileTagChecker.shutdown();
			controllerProfileTagChecker = null;
		}
		controllerProfileTagChecker = Executors.newSingleThreadScheduledExecutor();
		controllerProfileTagChecker.scheduleAtFixedRate(new Runnable()
		{
			private int counter = 0;
			@Override
			public void run()
			{
				// only update when xmlInit has been parsed
				if (isInitXMLParsedSuccesfully && ComService.getInstance() != null && ComService.getInstance().isConnected() == true)
				{
					if(ComService.getInstance().getComStatus() == Com.ComStatus.LOCAL)
					{
						ComService.getInstance().sendCommand(new ControllerCommand("d_head"));
					}
					else if (ComService.getInstance().getComStatus() == Com.ComStatus.REMOTE)
					{
						ComService.getInstance().sendCommand(new ControllerCommand("d_head"));
					}
					
				}
			}
		}, 0, checkIntervalInSeconds, TimeUnit.SECONDS);
	}
	
	/**
	 * Runs only when UrlMatchIdHandler has URLs and no such task is running; every five minutes it
	 * passes the "url" listeners, which may be null.
	 */
	protected void startUrlMatchIdTask()
	{
		if (UrlMatchIdHandler.getInstance().numberOfUrls() > 0 && (urlMatchTask == null || urlMatchTask.isDone()))
		{
			urlMatchTask = getExecutor().scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					
						UrlMatchIdHandler.getInstance().updateStrings(matchIdListeners.get("url"));
				}
			}, 0, 5, TimeUnit.MINUTES);
		}
	}
	
	/**
	 * A shut down executor is replaced, so tasks can be started again after stopTasks.
	 */
	public ScheduledExecutorService getExecutor()
	{
		if (tasksExecutor == null || tasksExecutor.isShutdown())
		{
			tasksExecutor = Executors.newSingleThreadScheduledExecutor();
		}
		return tasksExecutor;
	}
	
	/**
	 * Each task is started only when it is not already running, so calling this again does not
	 * create duplicates; the weather task runs hourly and only when weather handlers exist.
	 */
	public void startTasks()
	{
		if (null != matchIdListeners.get("curtime"))
			startCurtimeTask();
		startUrlMatchIdTask();
		
		if (weatherTask == null || weatherTask.isDone())
		{
			if (weatherHandlers.size() > 0) {	// only start task if there are weather handlers
				weatherTask = getExecutor().scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						
						for (WeatherHandler handler : weatherHandlers.values()) {
							handler.updateForecast();
						}
					}
				}, 0, 1, TimeUnit.HOURS);
			}
		}
	}
	
	
	/**
	 * Cancels every task with interruption and shuts the executor down at once; the profile tag
	 * checker is left running.
	 */
	public void stopTasks()
	{
		if (curtimeTask != null)
		{
			curtimeTask.cancel(true);
			curtimeTask = null;
		}
		if (urlMatchTask != null)
		{
			urlMatchTask.cancel(true);
			urlMatchTask = null;
		}
		if (weatherTask != null)
		{
			weatherTask.cancel(true);
			weatherTask = null;
		}
		if (recurringTasks != null) {
			for (ScheduledFuture future : recurringTasks) {
				future.cancel(true);
			}
			recurringTasks.clear();
		}
		if (tasksExecutor != null)
		{
			tasksExecutor.shutdownNow();
			tasksExecutor = null;
		}
	}
	
	/**
	 * The future is kept in recurringTasks so stopTasks cancels it together with the built-in
	 * tasks.
	 */
	public ScheduledFuture scheduleRecurringTask(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
		if (recurringTasks == null) {
			recurringTasks = new ArrayList<>();
		}
		ScheduledFuture retval = null;
		ScheduledExecutorService executor = getExecutor();
		if (executor != null && !executor.isShutdown()) {
			retval = executor.scheduleAtFixedRate(runnable, initialDelay, period, unit);
			recurringTasks.add(retval);
		}
		return retval;
		
	}
}
