/*
 * Models one GUI element read from XML through Simple XML attributes, links it into the GuiRoot
 * once parsing is done, and then drives its view, state formatting and actions at runtime.
 * onParseComplete files the element in the root's maps: matchId and navigation listeners,
 * controls, weather handlers, authenticators and idle callbacks. Controller values, page changes
 * and control values then reach it through notifyNavigation, controlValueChanged and
 * setControlValue. Press, release and hold events format the matching GuiState and run its
 * actions. The view is created lazily in drawView once the parent has one, and formatting
 * requested before that is parked in pendingGuiState. sendRefresh either requests fresh values
 * from the controller or fills local values directly.
 */
package no.torsadex.gui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.drawing.CameraView;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiWeatherView;
import no.torsadex.gui.drawing.GuiWebView;
import no.torsadex.handlers.AuthHandler;
import no.torsadex.handlers.UrlMatchIdHandler;
import no.torsadex.handlers.WeatherHandler;
import no.torsadex.smartly.R;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Superclass of all gui elements.
 */
public class GuiElement extends GuiBase {


    /**
     * Defines the available element types.
     */

    public enum EnumGuiElementType {
        /**
         * Set from the type attribute. onParseComplete, sendRefresh and createView branch on it,
         * and createView builds a view here only for Webpage, Camera, Weather, Line and Image.
         */
        None, Button, Text, Slider, HeatScene, WeekTimer, Timer,
        Camera, Webpage, Indicator, Line, Image, Graph, Weather, Alarm, Authenticator,
        TextInput, Gauge, HtmlText, Door, MediaStream;
    }
    /**
     * Vertical makes calculateRelativeSizes default the text box to h by w instead of w by h.
     */
    public enum Orientation {
        Horizontal, Vertical
    }
    public enum ElementStyle {
        None, push, toggle, backBtn, Web, image, lyse, DateTimePicker, disabled
    }

    /**
     * Read from the guiCmd attribute. elementWasReleased forwards the element's command and
     * guiCmdValue to the authenticator and to the element named by controlId. setControlValue
     * reports alarm states through alarmArm, alarmPartArm and alarmDisarm.
     */
    public enum GuiCommand {
        na, key, keyClear, keyMon, keyTues, keyWed,
        keyThur, keyFri, keySat, keySun, inc, dec, add, sub, enable, delete, save, cancel,
        alarmArm, alarmDisarm, alarmPartArm, setScene,
        dialog, textEdit, textStatus,
        openWeb, call, answer, hangup,
        doorLock, doorUnlock;
    }

    /**
     * Stays None when the attribute is absent; None falls through every type branch, so createView
     * returns null for it.
     */
    @Attribute(name = "type", required = false)
    public EnumGuiElementType elementType = EnumGuiElementType.None;

    @Attribute(name = "style", required = false)
    protected ElementStyle elementStyle;

    @Attribute(name = "guiCmd", required = false)
    public GuiCommand guiCommand = GuiCommand.na;

    /**
     * Passed with guiCommand to doGuiCommand on release; empty unless set in XML.
     */
    @Attribute(name = "guiCmdValue", required = false)
    public String guiCommandValue = "";

    /**
     * Empty means the element has no value binding. Otherwise onParseComplete files the element
     * under this key in root.matchIdListeners. sendRefresh treats url, curuser, curtime and the
     * setting: prefix as local sources, and sends any other key to the controller in a status or
     * d_obj request.
     */
    @Attribute(name = "matchId", required = false)
    public String matchId = "";

    @Attribute(name = "url", required = false)
    public String url = "";

    @Attribute(name = "prop", required = false)
    public String properties = "";

    @Attribute(name = "orientation", required = false)
    public Orientation orientation = Orientation.Horizontal;

    /**
     * Read as a percentage of the element size and overwritten with pixels by
     * calculateRelativeSizes, so that conversion must run once per parse. textY, textW and textH
     * follow the same rule.
     */
    @Attribute(name = "txtX", required = false)
    public int  textX = 0;

    @Attribute(name = "txtY", required = false)
    public int  textY = 0;

    @Attribute(name = "txtW", required = false)
    public int  textW = 0;

    @Attribute(name = "txtH", required = false)
    public int  textH = 0;

    /**
     * States in XML order. Lookups by state type or match type return the first hit, while
     * getStateForCommand keeps the last matching one.
     */
    @ElementList(entry = "State", inline = true, required = false)
    public ArrayList<GuiState>  stateList = new ArrayList<>();

    /**
     * Filled by the font attribute setters below during parsing; onParseComplete points its
     * element field back at this element.
     */
    public TextAttributes textAttributes = new TextAttributes();

    /**
     * Set in onParseComplete when any state is Pressed, Release or Hold, or when a Weather element
     * has at least one state. It stays false for a Weather element with no states, because the
     * check runs inside the state loop.
     */
    public boolean hasPointerEvents;

    protected float floatValue;

    /**
     * Last value stored by setControlValue. setRequestedControlValue compares against it to skip
     * requests for the current alarm state, and sendRefresh hands it to controlId dependents.
     */
    protected String stringValue;

    /**
     * Holds elements whose showMatchProperty is CONTROL and whose controlId names this element;
     * they add themselves in their own onParseComplete. setControlValue notifies each of them on
     * the UI thread.
     */
    private ArrayList<GuiBase>  controlValueChangeListeners = new ArrayList<>();

    /**
     * Digits-only text is parsed as the size, so 14 sets 14, while 14px or -1 leaves the current
     * size unchanged. An empty attribute is read as 12.
     */
    @Attribute(empty = "12", name = "fontSize", required = false)
    private void setFontSize(String fontSize) {
        if (TextUtils.isDigitsOnly(fontSize)) {
            this.textAttributes.textSize = Integer.parseInt(fontSize);

        }
    }
    @Attribute(empty = "12", name = "fontSize", required = false)
    private String getFontSize() {
        return Integer.toString(this.textAttributes.textSize);
    }

    @Attribute(name = "fontBold", required = false)
    private void setTextBold(boolean isTextBold) {
        this.textAttributes.isTextBold = isTextBold;
    }
    @Attribute(name = "fontBold", required = false)
    private boolean getTextBold() {
        return this.textAttributes.isTextBold;
    }

    /**
     * Parsed as a long and then narrowed to int, so unsigned ARGB values above Integer.MAX_VALUE
     * fit. For example, 4294901760 becomes the int -65536 with the same bit pattern.
     */
    @Attribute(empty = "0", name = "fontCol", required = false)
    private void setFontColor(String col) {
        if (TextUtils.isDigitsOnly(col)) {
            this.textAttributes.textColor = (int) Long.parseLong(col);
        }
    }
    /**
     * Masking with 0xFFFFFFFF undoes the sign extension, so -65536 is written back as 4294901760
     * and the color round-trips.
     */
    @Attribute(empty = "0", name = "fontCol", required = false)
    private String getFontColor() {
        return Long.toString((long) this.textAttributes.textColor & 0xFFFFFFFFL);
    }

    /**
     * Parsing of the alignment name is left to TextAttributes; CenterCenter is used when the
     * attribute is empty.
     */
    @Attribute(empty = "CenterCenter", name = "txtAlign", required = false)
    private void setTextAlign(String aText) {
        this.textAttributes.setTextAlign(aText);
    }

    @Attribute(empty = "CenterCenter", name = "txtAlign", required = false)
    private String getTextAlign() {
        return "";
    }

    /**
     * Stored unchanged in textAttributes; none is used when the attribute is empty.
     */
    @Attribute(empty = "none", name = "autoSizeTextType", required = false)
    private void setAutoSizeTextType(String autoSize) {
        this.textAttributes.autoSizeTextType = autoSize;
    }

    @Attribute(empty = "none", name = "autoSizeTextType", required = false)
    private String getAutoSizeTextType() {
        return this.textAttributes.autoSizeTextType;
    }

    /**
     * When set, its actions also run after every release with shouldPerformActions true, even if
     * the element has no Release state.
     */
    public GuiState guiStateStep = null;

    /**
     * Elements start shown; onParseComplete hides those whose show match type is EQUAL.
     */
    public GuiElement() {
        this.isElementShown = true;
    }


    /**
     * Runs once after XML parsing and registers the element with the root: weather handlers,
     * authenticators, controls, navigation and matchId listener maps, idle callbacks and control
     * listeners. Each listener list built here checks contains before adding, so the element never
     * appears twice in one list. The superclass hook runs last, after all of these registrations.
     */
    @Override
    protected void onParseComplete(GuiRoot root) {
        // The root is stored first because the registrations below, and later sendRefresh and
        // drawView, reach the root through this field.
        this.root = root;
        this.textAttributes.element = this;

        // Authenticators register with root.authHandlers, which elementWasReleased later queries
        // by controlId.
        if (elementType == EnumGuiElementType.Authenticator)
            root.authHandlers.addAuthenticator(this);
        else if (elementType == EnumGuiElementType.Weather)
        {
            // Weather handlers are shared per URL, so elements with the same url reuse one
            // handler. An empty url gets no handler and the element never receives weather
            // updates.
            // Prefix url with http protocol if none already present, before the handler is
            // created and stored under it
            if (!TextUtils.isEmpty(this.url)
                    && !this.url.toLowerCase().contains("http://")
                    && !this.url.toLowerCase().contains("https://")) {
                this.url = String.format("http://%s", this.url);
            }
            WeatherHandler handler = root.weatherHandlers.get(this.url);
            if (handler == null && !TextUtils.isEmpty(this.url)) {
                Debugger.i("gui","Creating handler for " + this.url);
                handler = new WeatherHandler(this.url);
                // The handler is stored under the prefixed url, so elements with the same url,
                // with or without the scheme, share this handler.
                root.weatherHandlers.put(url, handler);
            }
            if (handler != null)
                handler.addListener(this);
        }
        else if (elementType == EnumGuiElementType.Alarm || elementType == EnumGuiElementType.Door)
        {
            // Alarm, Door and PlaySound elements go into root.controls so that other elements can
            // reach them through their controlId.
            root.controls.put(id, this);
        }
        else if (this instanceof PlaySound) {
            root.controls.put(id, this);
        }

        // Elements bound to curtime start the root's curtime task; sendRefresh fills their text
        // from the local clock.
        if (this.matchId.equals("curtime"))
            root.startCurtimeTask();
        // Add this to the GuiRoot dictionary of navigation states (page names)

        for (final GuiState state : stateList) {
            // Each state gets this element as its parent before any matching or registration uses
            // it.
            state.setParent(this);
            if (state.stateType == GuiState.StateType.Pressed || state.stateType == GuiState.StateType.Release
                || state.stateType == GuiState.StateType.Hold || elementType == EnumGuiElementType.Weather)
                hasPointerEvents = true;

            // States matching on GROUP, PAGE or PANEL are filed under their matchValue in
            // root.navigationListeners, so notifyNavigation reaches this element for that name.
            // getStateForCommand skips these states for the same reason.
            if (state.matchProperty.equals(GuiState.MatchProperty.GROUP) ||
                    state.matchProperty.equals(GuiState.MatchProperty.PAGE) ||
                    state.matchProperty.equals(GuiState.MatchProperty.PANEL))
            {
                ArrayList<GuiBase> navigationStateChangeListeners = root.navigationListeners.get(state.matchValue);
                if (navigationStateChangeListeners == null) {
                    navigationStateChangeListeners = new ArrayList<>();
                    root.navigationListeners.put(state.matchValue, navigationStateChangeListeners);
                }
                if (!navigationStateChangeListeners.contains(this))
                    navigationStateChangeListeners.add(this);
            }

            // Idle states register a callback whose delay is matchValue in seconds, so 30 becomes
            // 30000 ms. matchValue must be an integer string, or Integer.parseInt throws during
            // parsing. The actions run as not user-initiated.
            if (state.stateType == GuiState.StateType.Idle) {
                root.getGuiActivity().addIdleCallback(new Gui2Activity.IdleCallback() {
                    {
                        delayMs = Integer.parseInt(state.matchValue) * 1000;
                    }

                    @Override
                    public void run() {
                        Debugger.i("gui", "Idle timeout after " + delayMs + " ms, perform actions");
                        doActionsForState(state, false);
                    }
                });
            }
        }


        // Listen for the value or page changes that decide the visibility
        if (!TextUtils.isEmpty(this.showMatchId) &&
            (showMatchProperty == GuiState.MatchProperty.VALUE ||
                    showMatchProperty == GuiState.MatchProperty.PAGE))
        {
            Debugger.i("gui","Panel " + this.id + " looks for " + this.showMatchId + ", type " + this.showMatchType);
            // VALUE visibility listens in matchIdListeners and PAGE visibility in
            // navigationListeners, both keyed by showMatchId. The element is inserted at the front
            // of the list, unlike the append used for matchId below.
            final HashMap<String, ArrayList<GuiBase>> valueChangeDict = (showMatchProperty == GuiState.MatchProperty.VALUE ? root.matchIdListeners : root.navigationListeners);
            ArrayList<GuiBase> valueChangeListeners = valueChangeDict.get(this.showMatchId);
            if (valueChangeListeners == null) {
                valueChangeListeners = new ArrayList<>();
                valueChangeDict.put(this.showMatchId, valueChangeListeners);
            }

            if (!valueChangeListeners.contains(this)) {
                valueChangeListeners.add(0, this);
                Debugger.i("gui","Panel count: " + valueChangeListeners.size() + ", added " + this.id);
            }
        }

        if (this.showMatchProperty == GuiState.MatchProperty.CONTROL) {
            Debugger.i("gui","Element " + this + " visibility controlled by " + this.controlId);
            // The lookup only succeeds when the controlling element was parsed and registered in
            // root.controls earlier. Otherwise no listener is added here.
            GuiElement controlElement = root.controls.get(controlId);
            if (controlElement != null)
                controlElement.addControlValueChangeListener(this);
        }

        if (showMatchType == GuiState.MatchType.EQUAL) {
            // Start hidden until a matching value shows the element
            this.isElementShown = false;
            this.isVisibleSetInXML = 0;
        }


        if (!TextUtils.isEmpty(matchId)) {
            // For matchId url, the address is registered with the UrlMatchIdHandler singleton,
            // whose text sendRefresh later reads with getStringForUrl.
            if (matchId.equals("url")) {
                Debugger.i("gui", "Element " + this + " gets its value from " + this.url);
                UrlMatchIdHandler.getInstance().addUrl(this.url);
            }
            ArrayList<GuiBase> guiBaseList = root.matchIdListeners.get(matchId);
            if (guiBaseList == null) {
                guiBaseList = new ArrayList<>();
                root.matchIdListeners.put(matchId, guiBaseList);
            }
            if (!guiBaseList.contains(this))
                guiBaseList.add(this);
        }

        super.onParseComplete(root);
    }

    /**
     * Converts the percentage text box to pixels after the superclass has set w and h. Example: w
     * 400, h 100, txtX 25 and txtW 0 give textX 100. With Horizontal orientation that makes textW
     * 400 and textH 100; with Vertical the defaults swap to textW 100 and textH 400.
     */
    @Override
    protected void calculateRelativeSizes() {
        super.calculateRelativeSizes();
        this.textX = Math.round(this.textX * 1.0f/100.0f * w);
        this.textY = Math.round(this.textY * 1.0f/100.0f * h);

        this.textW = Math.round(this.textW * 1.0f/100.0f * w);
        this.textH = Math.round(this.textH * 1.0f/100.0f * h);

        if (this.textW == 0)
            this.textW = (this.orientation == Orientation.Vertical) ? h : w;
        if (this.textH == 0)
            this.textH = (this.orientation == Orientation.Vertical) ? w : h;

        Debugger.i("gui", "Text size for " + this + ": " + textX + ":" + textY + ", " + textW + "x" + textH);
    }

    /*
       Override from superclass - do the same for all images and files linked to elements states
     */
    @Override
    public void addAllImagesAndFilesToList() {
        for (GuiState state : stateList) {
            // The text format names a symbol table, and each symbol's image is queued. A missing
            // table is only logged, and the state's other files are still queued.
            if (state.textFormat != null && state.textFormat.contains("%st:")) {
                // This is a dynamic symbol table string for this element's state. Let's iterate it's symbols
                // and add any images they may reference
                GuiSymbolTable symbolTable = root.getSymbolTable(state.textFormat);
                if (symbolTable != null) {
                    for (GuiSymbol symbol : symbolTable.symbolList)
                    {
                        if (!TextUtils.isEmpty(symbol.imageName))
                            addFileToList(symbol.imageName);
                    }
                } else
                    Debugger.i("gui", "ERROR symbol table [" + state.textFormat + "] not found for element id [" + this.id + "]");

            }

            // Add this state's bg. image
            if (!TextUtils.isEmpty(state.backgroundImageName))
                addFileToList(state.backgroundImageName);

            // Add this state's icon
            if (!TextUtils.isEmpty(state.iconName))
                addFileToList(state.iconName);

            // Search for all actions containing music/sound to download them and make them available
            // in the play methods
            for (GuiAction action : state.actionList)
            {
                if (action.actionCommand == GuiAction.EnumGuiActionCommand.PlaySound
                        || action.actionCommand == GuiAction.EnumGuiActionCommand.PlaySoundLoop)
                {
                    // The sound action's value is queued as a file name, the same way images are.
                    addFileToList(action.value);
                }
            }
        }

        // The superclass adds the element's own files after all state files are queued.
        super.addAllImagesAndFilesToList();
    }

    /**
     * Returns the first state of that type, or null with an error log. Callers such as
     * hasHoldActions therefore log for elements that simply lack the state.
     */
    public GuiState getGuiStateForStateType(GuiState.StateType aStateType)
    {
        for (GuiState state : this.stateList)
        {
            if (state.stateType == aStateType)
                return state;
        }
        Debugger.i("gui", "ERROR state [" + aStateType.toString() + "] not found for element id [" + this.id + "]");
        return null;
    }

    /**
     * Returns the first state with that match type, or null without logging.
     */
    public GuiState getGuiStateForMatchType(GuiState.MatchType aMatchType)
    {
        for (GuiState state : this.stateList)
        {
            if (state.matchType == aMatchType)
                return state;
        }
        return null;
    }

    /**
     * Combines lookup and formatting, and returns the state so callers can run its actions. Null
     * means no state of that type exists.
     */
    public GuiState doFormattingForGuiStateType(GuiState.StateType stateType) {
        GuiState state = getGuiStateForStateType(stateType);
        if (state == null)
            return null; // Error logged by getGuiStateForStateType

        doFormattingForGuiState(state);
        return state;
    }

    /**
     * Formats immediately when the view exists. Otherwise only the latest state is kept in
     * pendingGuiState, and drawView applies it right after createView.
     */
    public void doFormattingForGuiState(@NonNull GuiState state) {
        Debugger.i("gui", "" + this + " do formatting for " + state + ", " + this.guiBaseView);
        if (this.guiBaseView != null) {
            this.guiBaseView.doFormattingForGuiState(state);
            this.guiBaseView.setBlinking(state.blinkDuration, state.blinkInterval);
        }
        else
            pendingGuiState = state;
    }


    /**
     * Send commands requesting state updates from the controller
     */

    @Override
    public void sendRefresh() {
        // Weather, Webpage and Camera views refresh themselves. The url, curuser, curtime and
        // setting: cases fill the text locally and return at once, so they skip the controlId,
        // showMatchId and alarm or door requests below. Any other matchId queries the controller.
        if (guiBaseView != null) {
            if (elementType == EnumGuiElementType.Weather
                    || elementType == EnumGuiElementType.Webpage
                    || elementType == EnumGuiElementType.Camera)
                guiBaseView.updateGuiControl();
            else if (!TextUtils.isEmpty(this.matchId)) {
                if (matchId.equals("url")) {
                    String urlText = UrlMatchIdHandler.getInstance().getStringForUrl(this.url);
                    guiBaseView.setText((urlText == null) ? this.text : urlText);
                    return;
                } else if (matchId.equals("curuser")) {
                    guiBaseView.setText(Global.getUser().name);
                    return;
                } else if (matchId.equals("curtime")) {
                    // Takes the millisecond clock plus Utils.getUtcOffset, converts it to seconds,
                    // and shifts it by the fixed constant the variable name describes. The result
                    // is formatted through the DEFAULT state's textFormat.
                    long secondsSince1980 = (System.currentTimeMillis() + Utils.getUtcOffset()) / 1000 - 315532800L;
                    if (guiBaseView != null) {
                        GuiState state = getGuiStateForMatchType(GuiState.MatchType.DEFAULT);
                        if (state != null)
                            guiBaseView.setTextString(String.valueOf(secondsSince1980), state.textFormat);
                    }
                    return;
                } else if (this.matchId.startsWith("setting:")) {
                    // Builds an RSN reply in memory from the activity's system setting and feeds
                    // it to processTCPcommand as if the controller had sent it. The setting is
                    // named by the text after the 8-character setting: prefix, so setting:volume
                    // reads volume.
                    processTCPcommand(new String[]{"RSN", this.matchId, "SystemSetting", Integer.toString(TYPE_MEMORY), "1", "0", root.getGuiActivity().getSystemSetting(matchId.substring(8))});
                    return;
                } else {
                    GuiState state = getGuiStateForMatchType(GuiState.MatchType.ARRAY_INDEX);
                    // Elements with an ARRAY_INDEX state that carries a matchValue, and all Gauge
                    // and HeatScene elements, request the full object with d_obj; the rest request
                    // only status.
                    if ((state != null && state.matchValue != null && state.matchType == GuiState.MatchType.ARRAY_INDEX)
                            || elementType == EnumGuiElementType.Gauge
                            || elementType == EnumGuiElementType.HeatScene)
                        sendCommand(new ControllerCommand("d_obj", matchId));
                    else
                        sendCommand(new ControllerCommand("status", matchId));
                }
            }

            // Dependents of a control pull its current string value on the UI thread, so they
            // catch up even if they missed an earlier setControlValue notification.
            if (!TextUtils.isEmpty(this.controlId)) {
                final GuiElement controlElement = root.controls.get(this.controlId);
                if (controlElement != null) {
                    root.guiActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlValueChanged(controlElement.getStringValue());
                        }
                    });
                }
            }
        }

        // Visibility driven by the VALUE, STATE or ENABLE of another object needs that object's
        // data, requested with d_obj. Unlike the matchId requests above, this runs even when no
        // view exists yet.
        if (!TextUtils.isEmpty(this.showMatchId) && (this.showMatchProperty == GuiState.MatchProperty.VALUE || this.showMatchProperty == GuiState.MatchProperty.STATE || this.showMatchProperty == GuiState.MatchProperty.ENABLE))
            sendCommand(new ControllerCommand("d_obj", this.showMatchId));

        // Alarm and Door elements also ask the server for their status, whatever the view state.
        if (elementType == EnumGuiElementType.Alarm)
            root.sendServerCommand(new ControllerCommand("get_alarmstatus", this.matchId), false);
        else if (elementType == EnumGuiElementType.Door)
            root.sendServerCommand(new ControllerCommand("door_status", this.matchId), false);
    }

    /**
     * The press action call
     */
    public void elementWasPressed() {
        // Formats the Pressed state and runs its actions as user-initiated. Without a Pressed
        // state, only the lookup error is logged.
        Debugger.i("nodi", "" + this + " was pressed");
        GuiState state = doFormattingForGuiStateType(GuiState.StateType.Pressed);
        if (state != null)
            doActionsForState(state, true);
    }

    /*
     * The pressing event was canceled, reset pressed state.
     */
    public void elementPressingWasCanceled()
    {
        // Restores the Release formatting without running its actions, then refreshes so the
        // element shows its current value again.
        Debugger.i("nodi", "" + this + " press was canceled");
        doFormattingForGuiStateType(GuiState.StateType.Release);

        sendRefresh();
    }

    /**
     * The release action call

     * @param  shouldPerformActions  whether the release state is formatted and its actions are performed
     */
    public void elementWasReleased(boolean shouldPerformActions) {
        // The state and action dump is built only when the pointer debug scope is on.
        if (Debugger.scopeEnabled("pointer"))
        {
            String stateTypes = "", actionCommands = "";
            for (GuiState state : stateList) {
                stateTypes = stateTypes + state.stateType + ", ";
                for (GuiAction action : state.actionList) {
                    actionCommands = actionCommands + action.actionCommand + ", ";
                }
            }
            Debugger.i("nodi", "" + this + " was released - States:[" + stateTypes + "] Actions:[" + actionCommands + "] GuiCommand:[" + this.guiCommand.toString() + "] value:[" + this.guiCommandValue + "]");
        }

        // With shouldPerformActions false, nothing is formatted or run; the call only produces the
        // debug log.
        if (shouldPerformActions) {
            // Perform formatting for release state
            GuiState state = doFormattingForGuiStateType(GuiState.StateType.Release);

            // If no release state (nor elsewhere), try with default state (see weather elements)
            if (state == null && elementType == EnumGuiElementType.Weather)
                state = getGuiStateForMatchType(GuiState.MatchType.DEFAULT);

            if (state != null) {
                // Forward the gui command to the authenticator and element of the controlId
                if (guiCommand != GuiCommand.na && this.controlId != null) {
                    AuthHandler authenticator = root.authHandlers.getHandlerForControlId(controlId);
                    if (authenticator != null)
                        authenticator.doGuiCommand(this.guiCommand, this.guiCommandValue);

                    // Check in controls if this controlId was matched, and forward the gui event
                    GuiBase guiBase = root.findGuiBaseWithId(this.controlId);
                    if (guiBase instanceof GuiElement) {
                        ((GuiElement) guiBase).doGuiCommand(this.guiCommand, this.guiCommandValue);
                    } else
                        Debugger.i("gui", "Element for controlId [" + this.controlId + "] was not found");

                }
                // State actions run after the command has been forwarded.
                doActionsForState(state, true);
            }
            // Also perform the actions of the step state, if any
            if (guiStateStep != null)
                doActionsForState(guiStateStep, true);
        }
    }

    /**
     * Tell if this element has a hold state with actions.
     * @return True if this element has a hold state with at least one action.
     */
    public boolean hasHoldActions() {
        // The lookup logs an error when no Hold state exists, even though this only asks the
        // question.
        GuiState state = getGuiStateForStateType(GuiState.StateType.Hold);
        return (state != null && state.actionList != null && state.actionList.size() > 0);
    }

    public void elementWasHeld() {
        // Same flow as a press but for the Hold state, posted to the UI thread as the existing
        // comment requires.
        Debugger.i("nodi", "" + this + " was held");
        // Must execute this in UI-thread
        root.getGuiActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                GuiState state = doFormattingForGuiStateType(GuiState.StateType.Hold);
                if (state != null)
                    doActionsForState(state, true);
            }
        });

    }

    /**
     * Does nothing in this class; elementWasReleased calls it on the element named by controlId.
     */
    public void doGuiCommand(GuiCommand aGuiCommand, String aGuiCommandValue) {
    }
    
    @Override
    public GuiAction getKeyUpAction(int keyCode) {
        // Key lookups fall back up the parent chain, so the nearest ancestor that defines an
        // action for the key answers. The result is null when none does.
        GuiAction actionForKey = super.getKeyUpAction(keyCode);
        if (parent != null && actionForKey == null)
            return parent.getKeyUpAction(keyCode);
        else
            return actionForKey;
    }
    
    @Override
    public GuiAction getKeyDownAction(int keyCode) {
        // Same parent-chain fallback as for key-up actions.
        GuiAction actionForKey = super.getKeyDownAction(keyCode);
        if (parent != null && actionForKey == null)
            return parent.getKeyDownAction(keyCode);
        else
            return actionForKey;
    }

    @Override
    public GuiAction getKeyHeldAction(int keyCode) {
        // Same parent-chain fallback as for key-up actions.
        GuiAction actionForKey = super.getKeyHeldAction(keyCode);
        if (parent != null && actionForKey == null)
            return parent.getKeyHeldAction(keyCode);
        else
            return actionForKey;
    }

    public void doActionsForState(GuiState state, boolean userInitiated) {
        // A state with no action list does nothing.
        if (state.actionList == null)
            return;

        Debugger.i("nodi", "Do actions for state " + state);
        for (GuiAction action : state.actionList) {
            doAction(action, userInitiated);
        }
    }

    @Nullable
    protected GuiState getStateForCommand(String[] cmdSplitted)
    {
        // Every non-navigation state is tested. Each match overwrites the result, so the last
        // match in stateList wins, and each non-matching state is set inactive. Navigation states
        // are left untouched for notifyNavigation. Returns null when nothing matches.
        GuiState stateToUseForCommand = null;
        for (GuiState state : stateList)
        {
            if (state.matchProperty == GuiState.MatchProperty.PANEL ||
                    state.matchProperty == GuiState.MatchProperty.PAGE ||
                    state.matchProperty == GuiState.MatchProperty.GROUP)
            {
                // Check elsewhere
            }
            else if (state.isMatch(cmdSplitted))
            {
                stateToUseForCommand = state;
            }
            else
                state.setInactive();

        }
        return stateToUseForCommand;
    }

    @Override
    public void notifyNavigation(GuiState.MatchProperty matchProperty, GuiState.MatchType matchType, String pageName) {
        // A state reacts only when property, type and page name all match. Its actions run only
        // for non-pointer states, which otherwise act on user input. Every other state, including
        // those for other properties, is set inactive.
        for (GuiState state : stateList) {
            if (state.matchProperty == matchProperty
                    && state.matchType == matchType
                    && state.matchValue.equals(pageName))
            {
                Debugger.i("gui", "Element " + pageName + " react to navigation " + matchProperty + " " + state.matchType + " " + pageName);

                doFormattingForGuiState(state);

                if (state.stateType != GuiState.StateType.Release
                        && state.stateType != GuiState.StateType.Pressed
                        && state.stateType != GuiState.StateType.Hold)
                    doActionsForState(state, false);
            }
            else
                state.setInactive();
        }

        super.notifyNavigation(matchProperty, matchType, pageName);
    }

    @Override
    public void controlValueChanged(String controlValue) {
        Debugger.i("nodi", "" + this + " react to change in value " + controlValue);

        // Check visibility of element
        if (this.showMatchProperty == GuiState.MatchProperty.CONTROL) {
            // With showMatchValue on, EQUAL shows the element only for on, and NOT_EQUAL hides it
            // only for on; a null value never matches. The element is redrawn only when its
            // visibility actually flips.
            boolean isEquals = (controlValue != null && controlValue.equals(showMatchValue));
            boolean visibilityChanged = false;
            if (this.showMatchType == GuiState.MatchType.EQUAL) {
                Debugger.i("nodi","" + this + " matchtype equal, equals=" + isEquals + ", already shown=" + this.isElementShown + ", view=" + this.guiBaseView);
                if (this.isElementShown != isEquals) {
                    setRecursiveVisibility(isEquals, true);
                    visibilityChanged = true;
                }
            }
            else if (this.showMatchType == GuiState.MatchType.NOT_EQUAL) {
                Debugger.i("nodi","" + this + " matchtype NOT equal, equals=" + isEquals);
                if (this.isElementShown == isEquals) {
                    setRecursiveVisibility(!isEquals, true);
                    visibilityChanged = true;
                }
            }

            if (visibilityChanged)
                drawView();
        }

        for (GuiState state : this.stateList) {
            if (state.matchProperty == GuiState.MatchProperty.CONTROL) {
                // For CONTROL states, DEFAULT always applies, EQUAL applies on a match and
                // NOT_EQUAL on a mismatch. Actions run before formatting and are skipped for
                // pointer states; the value text is then drawn through the state's textFormat.
                // States that do not apply are set inactive.
                boolean matches = controlValue != null && controlValue.equals(state.matchValue);
                boolean shouldDoFormattingForState =
                        state.matchType == GuiState.MatchType.DEFAULT
                                || (matches && state.matchType == GuiState.MatchType.EQUAL)
                                || (!matches && state.matchType == GuiState.MatchType.NOT_EQUAL);
                if (shouldDoFormattingForState) {
                    if (state.stateType != GuiState.StateType.Release
                            && state.stateType != GuiState.StateType.Pressed
                            && state.stateType != GuiState.StateType.Hold)
                        doActionsForState(state, false);

                    doFormattingForGuiState(state);
                    if (guiBaseView != null && controlValue != null)
                        guiBaseView.setTextString(controlValue, state.textFormat);
                } else
                    state.setInactive();

            }
        }
    }

    @NonNull
    public ArrayList<GuiBase> getControlValueChangeListeners() {
        return this.controlValueChangeListeners;
    }

    public void addControlValueChangeListener(GuiBase controlValueChangeListener) {
        // A listener already in the list is not added again.
        if (!this.controlValueChangeListeners.contains(controlValueChangeListener))
            this.controlValueChangeListeners.add(controlValueChangeListener);
    }

    // Alarm value requested by the user, waiting for the controller to confirm it
    private String requestedControlValue;
    public void setRequestedControlValue(String newValue) {
        // Only Alarm elements track a request, and only when the value differs from the current
        // stringValue; newValue must not be null. Any earlier request is cleared first, which also
        // hides its toast.
        if (elementType == EnumGuiElementType.Alarm && !newValue.equals(stringValue)) {
            clearRequestedControlValue();

            requestedControlValue = newValue;

            String progressText;
            // on and partial show the arming text, off shows the disarming text, and any other
            // value shows a generic updating text.
            switch (requestedControlValue) {
                case "on":
                case "partial":
                    progressText = Global.getString(R.string.alarm_progress_arming);
                    break;
                case "off":
                    progressText = Global.getString(R.string.alarm_progress_disarming);
                    break;
                default:
                    progressText = Global.getString(R.string.alarm_progress_updating);
                    break;
            }
            // If the controller never confirms, the runnable drops the request, shows a timeout
            // toast and asks the server for the alarm status again.
            root.guiActivity.showProgressToast(progressText, 120000L, new Runnable() {
                @Override
                public void run() {
                    requestedControlValue = null;
                    root.guiActivity.makeLongToast(Global.getString(R.string.alarm_progress_timeout));

                    // Ask for the current alarm status after the timeout
                    root.sendServerCommand(new ControllerCommand("get_alarmstatus", matchId), false);
                }
            });
        }
    }
    public void clearRequestedControlValue() {
        requestedControlValue = null;
        root.guiActivity.hideProgressToast();
    }

    public void setControlValue(final String value) {
        // While a request is pending, any other value is ignored entirely, so listeners and
        // stringValue keep the old state; the requested value ends the wait. Each value then
        // drives all three alarm commands with at most one at 1.0. For example, partial gives
        // alarmArm 0, alarmPartArm 1 and alarmDisarm 0, and an unknown value sets all three to 0.
        if (elementType == EnumGuiElementType.Alarm) {
            if (!TextUtils.isEmpty(requestedControlValue)) {
                if (!requestedControlValue.equals(value)) {
                    Debugger.e("alarm", "Received value " + value + ", still waiting for " + requestedControlValue);
                    return;
                }
                else {
                    clearRequestedControlValue();
                }
            }
            // This is for the actual elements
            root.processGuiCommand(this.id, GuiCommand.alarmArm, value.equals("on") ? 1.0 : 0.0, null);
            root.processGuiCommand(this.id, GuiCommand.alarmPartArm, value.equals("partial") ? 1.0 : 0.0, null);
            root.processGuiCommand(this.id, GuiCommand.alarmDisarm, value.equals("off") ? 1.0 : 0.0, null);
        }

        // Views should be updated
        root.guiActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (GuiBase base : controlValueChangeListeners)
                    base.controlValueChanged(value);
            }
        });

        this.stringValue = value;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public float getFloatValue() {
        return this.floatValue;
    }

    public void setFloatValue(float value) {
        this.floatValue = value;
    }

    @Override
    public void drawView() {
        // A shown element creates its view the first time the parent has one, applies any parked
        // formatting and attaches to the parent; parent must be non-null here. A hidden element
        // without a view returns early and skips super.drawView.
        if (isElementShown) {
            // Create the view once the parent has one
            if (this.guiBaseView == null && parent.guiBaseView != null) {
                Debugger.i("gui", "Type [" + elementType + "] [" + text + "] x[" + x + "] y[" + y + "] w[" + w + "] h[" + h + "] Rw[" + ratioW + "] Rh[" + ratioH + "] scFlag[" + scaleFlag + "] scFact[" + scaleFactor + "] ");

                this.guiBaseView = createView();
                if (pendingGuiState != null) {
                    doFormattingForGuiState(pendingGuiState);
                    pendingGuiState = null;
                }

                Debugger.i("gui", "Add " + this + " to " + this.parent);
                parent.addViewFromChild(this);
            }
            if (this.guiBaseView != null)
                this.guiBaseView.showView();
        } else {
            if (guiBaseView == null)
                return;
            guiBaseView.hideView();
        }
        super.drawView();
        // Each draw of a shown element triggers a refresh, after its view and super.drawView have
        // run.
        if (isElementShown)
            sendRefresh();
    }

    @Override
    protected GuiBaseView createView() {
        // Only these five types get a view here. Every other type logs an error and returns null,
        // leaving guiBaseView unset.
        switch (elementType) {
            case Webpage:
                return new GuiWebView(this);
            case Camera:
                return new CameraView(this);
            case Weather:
                return new GuiWeatherView(this);

            case Line:
            case Image:
                return new GuiBaseView(this);
            default:
                Debugger.e("gui", "No matching GuiBaseView for " + this.elementType);
                return null;
        }
    }


    /*
      Loop all actions for this element and let them clean up and free up resources
     */
    @Override
    public void freeResources() {
        // Sound-playing actions are stopped before the superclass frees its resources.
        for (GuiState state : stateList)
        {
            // Stop any sound played by this state's actions
            for (GuiAction action : state.actionList)
            {
                if (action.actionCommand == GuiAction.EnumGuiActionCommand.PlaySoundLoop
                        || action.actionCommand == GuiAction.EnumGuiActionCommand.PlaySound)
                {
                    action.stopPlaying();
                }
            }
        }

        super.freeResources();
    }
}
