/*
 * Base type for the nodes of a GUI tree read from XML through Simple XML annotations, where each
 * node holds its children and a link to its parent and root. After parsing, onParseComplete walks
 * the tree top-down: it registers each node by id, maps wheel-triggered actions to key codes,
 * hooks the node to its control element, scales its design-time geometry against its parent,
 * converts it to pixels and queues image downloads. Parents must be laid out before their
 * children, because children read the parent's ratios and sizes. Whether a node is shown is kept
 * in isElementShown and is changed by actions, navigation notices and TCP state messages, each
 * followed by drawView.
 */
package no.torsadex.gui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.util.ArrayList;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.com.ControllerCommand;
import no.torsadex.download.DownloadOrder;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;
import no.torsadex.widget.DialogBoxFactory;
import no.torsadex.widget.PinDialog;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public abstract class GuiBase {

    /**
     * Token positions in a whitespace-split TCP state message; processTCPcommand reads CMD_MATCHID
     * (1) and CMD_VALUE (6) and needs more than 6 tokens.
     */
    public static final int CMD_CATEGORY = 0;
    public static final int CMD_MATCHID = 1;
    public static final int CMD_NAME = 2;
    public static final int CMD_TYPE = 3;
    public static final int CMD_ENABLE = 4;
    public static final int CMD_STATE = 5;
    public static final int CMD_VALUE = 6;
    public static final int CMD_TIME = 8;
    public static final int TYPE_SWITCH = 2;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PICTURE = 3;
    public static final int TYPE_TIMER = 4;
    public static final int TYPE_MEMORY = 23;
    public static final int TYPE_MEMORYSTRING = 31;
    public static final int TYPE_THERMOSTAT = 7;
    /**
     * Three-way value for isVisibleSetInXML; UNSET means the XML had no visible attribute, so
     * setRecursiveVisibility passes the caller's state straight through to such a node.
     */
    public static final int VISIBILITY_VISIBLE = 1;
    public static final int VISIBILITY_HIDDEN = 0;
    public static final int VISIBILITY_UNSET = -1;

    /**
     * Bit flags combined in scaleFlag, e.g. 1|4 = 5 locks both left and right, so the width
     * stretches with the parent while both margins stay fixed.
     */
    public static final int SCALE_NONE = 0;
    public static final int SCALE_LOCK_LEFT = 1;
    public static final int SCALE_LOCK_TOP = 2;
    public static final int SCALE_LOCK_RIGHT = 4;
    public static final int SCALE_LOCK_BOTTOM = 8;
    public static final int SCALE_DYNAMIC_WIDTH = 16;
    public static final int SCALE_DYNAMIC_HEIGHT = 32;
    public static final int SCALE_KEEP_CONSTRAINT = 64;

    public static enum EnumGuiNavigationConstants {
        SystemPage,
        PreviousPage,
    }

    /**
     * Which point of the element the XML x,y names; onParseComplete subtracts the whole or half of
     * the scaled width and height to get the top-left corner.
     */
    public static enum EnumGuiReferencePosition {
        TopLeft,
        TopRight,
        Top,
        Center,
        BottomRight,
        BottomLeft,
        Bottom,
        Left,
        Right
    }

    // Element id
    @Attribute(name="id")
    public String id;

    /**
     * x,y,w,h are final pixels after the dpi factor; the NoDpi fields are scaled layout values
     * before it; ratioW/ratioH are this node's scale from design size, which its children read.
     */
    public int x;
    public int y;
    public int w;
    public int h;
    public float xNoDpi;
    public float yNoDpi;
    public float wNoDpi;
    public float hNoDpi;
    public float ratioW;
    public float ratioH;
    /**
     * Design-time size from the XML; zero or absent means take the parent's size for plain
     * elements, or the root's or the GUI area's size for root, group and page.
     */
    @Attribute(name="h", required=false)
    public int hOrg;
    @Attribute(name="w", required=false)
    public int wOrg;

    // image x,y,w,h are given in percent of the element's w,h, and are
    // converted to pixels in onParseComplete()
    @Attribute(name="imgX", required=false)
    public int imgX;
    @Attribute(name="imgY", required=false)
    public int imgY;
    @Attribute(name="imgW", required=false)
    public int imgW;
    @Attribute(name="imgH", required=false)
    public int imgH;


    @Attribute(name="y", required=false)
    public int yOrg;
    @Attribute(name="scaleFlag", required=false)
    protected int scaleFlag;
    /**
     * Only amplifies growth: a ratio above 1 becomes (ratio-1)*scaleFactor+1, e.g. 1.5 with factor
     * 2 gives 2.0, while ratios of 1 or less are left unchanged.
     */
    @Attribute(name="scaleFactor", required=false)
    public float scaleFactor=1f;
    /**
     * What the XML asked for, as opposed to isElementShown, which is the live state set at run
     * time.
     */
    public int isVisibleSetInXML=VISIBILITY_UNSET;
    public boolean isElementShown;

    // This element should be shown if the state matches a given value
    @Attribute(name="showMatchId", required=false)
    public String showMatchId;

    /**
     * With showMatchId, these fields decide when notifyNavigation and processTCPcommand show or
     * hide this element.
     */
    @Attribute(name="refPos", required=false)
    public EnumGuiReferencePosition referencePosition = EnumGuiReferencePosition.TopLeft; // top-left if not set
    @Attribute(name="showMatchProperty", required=false)
    public GuiState.MatchProperty showMatchProperty = GuiState.MatchProperty.VALUE;
    @Attribute(name="showMatchType", required=false)
    public GuiState.MatchType showMatchType = GuiState.MatchType.NA;
    @Attribute(name="showMatchValue", required=false)
    public String showMatchValue;
    @Attribute(name="text", required=false)
    public String text = "";
    @Attribute(name="fontName", required=false)
    public String textFontName = "Ubuntu";

    public int backgroundColor=0;

    @Attribute(name="img", required=false)
    public String iconName = "";
    @Attribute(name="bckImg", required=false)
    public String backgroundImageName = "";
    @Attribute(name="lineColors", required=false)
    public String lineColors = "";
    @Attribute(name="controlId", required=false)
    public String controlId = "";
    @Attribute(name="x", required=false)
    public int xOrg = 0;

    /**
     * The visible attribute is mapped through this setter and the getter below, turning the XML
     * boolean into the three-way isVisibleSetInXML.
     */
    @Attribute(name="visible", required=false)
    public void setVisible(boolean value) {
        isVisibleSetInXML = value ? VISIBILITY_VISIBLE : VISIBILITY_HIDDEN;
    }

    @Attribute(name="visible", required=false)
    public boolean isVisible() {
        // Both HIDDEN and UNSET read back as false.
        return isVisibleSetInXML == VISIBILITY_VISIBLE;
    }

    /**
     * The colour is read as a long and stored as a signed int
     */
    @Attribute(name="bckColor", required=false)
    public void setBackgroundColor(long value) {
        // The cast keeps the low 32 bits, e.g. 0xFF000000 (4278190080) becomes -16777216, the
        // signed ARGB int that Android colour APIs take; the getter then returns that negative
        // value widened to long.
        backgroundColor = (int)value;
    }

    @Attribute(name="bckColor", required=false)
    public long getBackgroundColor() {
        return backgroundColor;
    }


    /**
     * Children in XML order, of any of the listed entry types; every recursive walk in this class
     * visits them in this order.
     */
    @ElementListUnion({
        @ElementList(required=false, entry="Grp", inline=true, type = GuiGroup.class),
        @ElementList(required=false, entry="Page", inline=true, type = GuiPage.class),
        @ElementList(required=false, entry="Panel", inline=true, type = GuiPanel.class),
        @ElementList(required=false, entry="Element", inline=true, type = GuiElement.class),
        @ElementList(required=false, entry="Listener", inline=true, type = Listener.class),
        @ElementList(required=false, entry="PlaySound", inline=true, type = PlaySound.class)
    })
    public ArrayList<GuiBase> childElementList = new ArrayList<GuiBase>();
    /**
     * Actions as parsed; onParseComplete copies the wheel-triggered ones into the key maps below.
     */
    @ElementList(entry="Action", inline=true, required=false)
    private ArrayList<GuiAction> actions = new ArrayList<GuiAction>();
    public Container parent;
    public GuiRoot root;
    public GuiBaseView guiBaseView; //present if the element has a visible representation
    /**
     * Created lazily on the first add; null means no action for that event, and the getters then
     * return null.
     */
    protected SparseArray<GuiAction> keyDownActions;
    protected SparseArray<GuiAction> keyUpActions;
    protected SparseArray<GuiAction> keyHeldActions;
    protected GuiState pendingGuiState;

    /**
     * Each set flag's name followed by a space, in a fixed order, e.g. scaleFlag 5 gives "LockLeft
     * LockRight " and 0 gives an empty string.
     */
    public String getScalingFlagText() {
        StringBuilder result = new StringBuilder("");
        if ((scaleFlag & SCALE_LOCK_LEFT) == SCALE_LOCK_LEFT)
            result.append("LockLeft ");
        if ((scaleFlag & SCALE_LOCK_RIGHT) == SCALE_LOCK_RIGHT)
            result.append("LockRight ");
        if ((scaleFlag & SCALE_LOCK_TOP) == SCALE_LOCK_TOP)
            result.append("LockTop ");
        if ((scaleFlag & SCALE_LOCK_BOTTOM) == SCALE_LOCK_BOTTOM)
            result.append("LockBottom ");
        if ((scaleFlag & SCALE_DYNAMIC_WIDTH) == SCALE_DYNAMIC_WIDTH)
            result.append("DynWidth ");
        if ((scaleFlag & SCALE_DYNAMIC_HEIGHT) == SCALE_DYNAMIC_HEIGHT)
            result.append("DynHeight ");
        if ((scaleFlag & SCALE_KEEP_CONSTRAINT) == SCALE_KEEP_CONSTRAINT)
            result.append("KeepCons ");

        return result.toString();
    }

    /**
     * Turns the percentages into pixels of this element's w and h, so it must run after w and h
     * are set; e.g. w=200 and imgX=25 gives 50, truncated toward zero; a zero x or y stays 0 while
     * a zero width or height means the full element size.
     */
    protected void calculateRelativeSizes() {
        // Calculate the relative x,y,w,h for images.
        // To make it easier when plotting the figures, this is done onParseComplete()
        if (imgX != 0)
            imgX = (int)((imgX * 1.0d * w) / 100.0d);
        if (imgY != 0)
            imgY = (int)((imgY * 1.0d * h) / 100.0d);
        if (imgW != 0)
            imgW = (int)((imgW * 1.0d * w) / 100.0d);
        else
            imgW = w; // set size of image to same size as parent element

        if (imgH != 0)
            imgH = (int)((imgH * 1.0d * h) / 100.0d);
        else
            imgH = h; // set size of image to same size as parent element
    }

    // Width scaling ratio of this element, derived from its scaling flags and the parent's size
    private float getRatioWidth() {
        float result = 1f;

        // With both horizontal locks the element keeps the parent's spare width fixed, e.g. parent
        // wOrg 400 and own wOrg 100 leave 300; if the parent is now 600 wide the ratio is
        // (600-300)/100 = 3.
        if ((scaleFlag & GuiBase.SCALE_LOCK_LEFT) != 0 && (scaleFlag & GuiBase.SCALE_LOCK_RIGHT)!= 0) {
            // Number of pixels from right hand side to remember in the parent for this element.
            // Then calculate the new with based on the parent's current size
            float offsetToRightInParent = parent.wOrg - wOrg;
            result = (parent.wNoDpi - offsetToRightInParent)/wOrg;
        }
        else if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT)!= 0 || (scaleFlag & GuiBase.SCALE_DYNAMIC_WIDTH)!= 0) {
            float ratio;
            if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT)!= 0)
                ratio = Math.min(parent.ratioW, parent.ratioH);
            else
                ratio = parent.ratioW;

            // Scale up the effect of the scaling factor
            if (ratio > 1.0d)
                ratio = (ratio - 1f)*scaleFactor +1f;

            result = ratio;
        }
        return result;
    }


    /**
     * Mirror of getRatioWidth for height, using the top/bottom locks and SCALE_DYNAMIC_HEIGHT;
     * e.g. parent hOrg 300, own hOrg 100, parent now 500 high gives (500-200)/100 = 3.
     */
    private float getRatioHeight() {
        float result = 1f;

        if ((scaleFlag & GuiBase.SCALE_LOCK_TOP) != 0 && (scaleFlag & GuiBase.SCALE_LOCK_BOTTOM)!= 0) {
            // Number of pixels from bottom to remember in the parent for this element.
            // Then calculate the new height based on the parent's current size
            int offsetToBottomInParent = parent.hOrg - hOrg;
            result = (parent.hNoDpi - offsetToBottomInParent)/hOrg;
        }
        else if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT)!= 0 || (scaleFlag & GuiBase.SCALE_DYNAMIC_HEIGHT)!= 0) {
            float ratio;
            if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT)!= 0)
                ratio = Math.min(parent.ratioW, parent.ratioH);
            else
                ratio = parent.ratioH;

            // Scale up the effect of the scaling factor
            if (ratio > 1.0d)
                ratio = (ratio - 1f)*scaleFactor +1f;

            result = ratio;
        }

        return result;
    }

    /*
     * Actions can be triggered by keyDown, keyUp or keyHeld
     */
    public void addKeyDownAction(int keyCode, GuiAction action) {
        if (keyDownActions == null)
            keyDownActions = new SparseArray<GuiAction>();
        keyDownActions.put(keyCode, action);
    }

    public void addKeyUpAction(int keyCode, GuiAction action) {
        if (keyUpActions == null)
            keyUpActions = new SparseArray<GuiAction>();
        keyUpActions.put(keyCode, action);
    }

    public void addKeyHeldAction(int keyCode, GuiAction action) {
        if (keyHeldActions == null)
            keyHeldActions = new SparseArray<GuiAction>();
        keyHeldActions.put(keyCode, action);
    }

    public GuiAction getKeyDownAction(int keyCode) {
        if (keyDownActions == null)
            return null;
        return keyDownActions.get(keyCode);
    }

    public GuiAction getKeyUpAction(int keyCode) {
        if (keyUpActions == null)
            return null;
        return keyUpActions.get(keyCode);
    }

    public GuiAction getKeyHeldAction(int keyCode) {
        if (keyHeldActions == null)
            return null;
        return keyHeldActions.get(keyCode);
    }

    /**
     * Distribute the gui command to the children.
     */
    public void processGuiCommand(String controlId, GuiElement.GuiCommand command, double value, String guiText) {
        int size = childElementList.size();
        for (int i=0; i<size; i++) {
            childElementList.get(i).processGuiCommand(controlId, command, value, guiText);
        }
    }

    /**
     * Runs one action by its actionCommand; userInitiated is only passed on to page navigation,
     * and commands not listed here do nothing.
     */
    public void doAction(final GuiAction action, final boolean userInitiated) {
        switch (action.actionCommand) {
        case GotoPage:
            root.navigateToPage(action.id, userInitiated);
            break;
        case GotoGroup:
            // A group is looked up in the content of the page this element sits in, or with no
            // page when there is none; a null id does nothing.
            if (action.id != null) {
                GuiPage page = getParentPage();
                if (page != null) {
                    root.navigateToGroup(action.id, page.contentId);
                }
                else
                    root.navigateToGroup(action.id, null);
            }
            break;
        case GotoPageDelayed:
            // The delayed navigation captures the action and userInitiated as they are now.
            action.runDelayed(root, new Runnable() {
                public void run() {
                    root.navigateToPage(action.id, userInitiated);
                }
            });
            break;
        case GotoPreviousPage:
            root.navigateToPage(EnumGuiNavigationConstants.PreviousPage.toString(), userInitiated);
            break;
        case GotoSystemPage:
            root.navigateToPage(EnumGuiNavigationConstants.SystemPage.toString(), userInitiated);
            break;
        case NewState:
            // An empty or null value is sent as "0"; NewValue below does the same with set_value.
            String stateValue = action.value;
            if (TextUtils.isEmpty(stateValue))
                stateValue = "0";
            sendCommand(new ControllerCommand("new_state", action.id, stateValue));
            break;
        case NewValue:
            String newValue = action.value;
            if (TextUtils.isEmpty(newValue))
                newValue = "0";
            sendCommand(new ControllerCommand("set_value", action.id, newValue));
            break;

        case Open:
            root.openPanel(action.id);
        break;

        case Close:
            root.closePanel(action.id);
            break;
        case OpenWeb:
            // No value means nothing is opened.
            if (TextUtils.isEmpty(action.value))
                break;

            // Force the url to start with http:// if necessary
            if (!action.value.toLowerCase().contains("http://") && !action.value.toLowerCase().contains("https://"))
                action.value = String.format("http://%s", action.value);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(action.value));
            root.getGuiActivity().startActivity(i);
            break;
        case OpenWebView:
            // A URL holding the <local> marker needs a local connection; otherwise a dialog
            // explains this and nothing is opened.
            if (!TextUtils.isEmpty(action.value) && action.value.contains("<local>") && !ComService.getInstance().isLocalConnection()) {
                DialogBoxFactory.okDialog(Global.getCurrentActivity(), android.R.string.dialog_alert_title, R.string.need_local_connection).show();
                break;
            }
            // Tokens in the URL are replaced first, then the web activity is started from
            // whichever activity is current.
            String fullUrl = Utils.replaceUrlTokens(action.value);
            Intent fullScreenIntent = new Intent(Global.getContext(), FullScreenWebActivity.class);
            fullScreenIntent.setData(Uri.parse(fullUrl));
            if (Global.getCurrentActivity() != null)
                Global.getCurrentActivity().startActivity(fullScreenIntent);
            else
                Debugger.e("action", "Tried to launch fullscreen web activity, but couldn't find an activity to launch from");
            break;
        case CallNumber:
            // The value is passed on as a sip: URI.
            Uri callNumberUri = Uri.parse("sip:" + action.value);
            root.getGuiActivity().placePhoneCall(callNumberUri);
            break;
        case OpenChat:
            // Opens a chat by a URI with a fixed target component in a new task; if it can't be
            // started the error is logged and the action ends quietly.
            Uri openChatUri = Uri.parse("skype:" + action.value + "?chat");

            Intent skypeIntent = new Intent(Intent.ACTION_VIEW, openChatUri);
            skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                root.getGuiActivity().startActivity(skypeIntent);
            } catch (Exception e) {
                Debugger.e("sip", "No activity found matching " + openChatUri.toString());
            }
            break;
        case Show:
            // setRecursiveVisibility with true forces the target itself; its descendants are not
            // forced and follow their own XML settings.
            GuiBase elementToShow = root.findGuiBaseWithId(action.id);
            if (elementToShow != null) {
                elementToShow.setRecursiveVisibility(true, true);

                elementToShow.drawView();
            }
            break;
        case Hide:
            GuiBase elementToHide = root.findGuiBaseWithId(action.id);
            if (elementToHide != null) {
                elementToHide.setRecursiveVisibility(false, true);
                elementToHide.drawView();
            }
            break;
        case PlaySound:
        case PlaySoundLoop:
            action.startPlaying();
            break;
        case StayAwake:
            // Only the exact value "1" keeps the screen awake; any other value or null turns it
            // off.
            root.getGuiActivity().forceStayAwake(action.value != null && action.value.equals("1"));
            break;
        case ServerCommand:
            final String commandText = action.value;
            final GuiAction.ParamType paramType = action.paramType;
            // PIN types ask the user first, with the action's minimum and maximum lengths; the
            // command is sent only once a PIN is entered, as the command text, a space and the
            // PIN.
            if (paramType == GuiAction.ParamType.Pin || paramType == GuiAction.ParamType.NordanPin) {
                String dialogTitle = "";
                // set_alarmstatus commands get a dialog title; all others have an empty one.
                if (commandText.startsWith("set_alarmstatus"))
                    dialogTitle = Global.getString(R.string.for_alarm);

                new PinDialog(root.guiActivity, action.paramMinLength, action.paramMaxLength, dialogTitle, new PinDialog.OnPinEnteredListener() {
                    @Override
                    public void pinEntered(String enteredPin) {
                        String pin2send = enteredPin;
                        if (paramType == GuiAction.ParamType.NordanPin) {
                            // Pad the pin to 8 characters with 'F' and send it md5 hashed
                            enteredPin = String.format("%8s", enteredPin);
                            enteredPin = enteredPin.replace(' ', 'F');
                            pin2send = Utils.md5(enteredPin);
                        }
                        root.sendServerCommand(new ControllerCommand(commandText + " " + pin2send), true);
                    }
                }).show();
            }
            else {
                // Without a PIN type the value is sent unchanged as the whole command.
                root.sendServerCommand(new ControllerCommand(action.value), true);
            }
            break;
        }
    }

    /**
     * An object id with the 8-character "setting:" prefix is handled locally, e.g.
     * "setting:volume" updates setting "volume" with the first value as a String, then refreshes;
     * all other commands go to the communication service.
     */
    public void sendCommand(ControllerCommand cmd) {
        if (cmd.getObjectId() != null && cmd.getObjectId().startsWith("setting:")) {
            root.getGuiActivity().updateSystemSetting(cmd.getObjectId().substring(8), (String) cmd.getValues()[0]);
            sendRefresh();
        }
        else {
            ComService.getInstance().sendCommand(cmd);
        }
    }

    /**
     * Only walks subtrees that are shown, so hidden children get no refresh; the base adds no
     * refresh of its own.
     */
    public void sendRefresh() {
        if (isElementShown) {
            for (GuiBase o: childElementList) {
                o.sendRefresh();
            }
        }
    }

    public void freeUnusedImages() {
        // Images are freed only for hidden elements that have a view, but every child is visited
        // whether or not this element is shown.
        if (this.guiBaseView != null && !isElementShown) {
            this.guiBaseView.freeImages();
        }

        for (GuiBase o: childElementList) {
            o.freeUnusedImages();
        }
    }

    /**
     * Queues a download for the selected project and GUI, unless an order with the same name,
     * ignoring case, is already queued or the root already has a file for it; empty names are
     * logged and dropped.
     */
    protected void addFileToList(String originalImageName) {
        if (TextUtils.isEmpty(originalImageName)) {
            Debugger.e("default", "GuiBase.addFileToList received filename null or empty: " + originalImageName);
            return;
        }
        boolean addFile = true;

        String imageName = originalImageName;

        // No dups
        for (DownloadOrder o: root.downloadOrders) {
            if (o.filename.equalsIgnoreCase(imageName)) {
                addFile = false;
                break;
            }
        }

        if (addFile && root.getFileForImageName(imageName) == null)
            root.downloadOrders.add(new DownloadOrder(root.getGuiActivity().getSelectedProject(), root.getGuiActivity().getSelectedGui(), imageName));
    }

    /**
     * Queues the background image then the icon, each only if named; the null check here keeps
     * addFileToList from logging for an unset image.
     */
    public void addAllImagesAndFilesToList() {
        if (!TextUtils.isEmpty(backgroundImageName))
            addFileToList(backgroundImageName);
        if (!TextUtils.isEmpty(iconName))
            addFileToList(iconName);
    }

    public void setRecursiveVisibility(boolean newState, boolean modifyChildren) {
        // With modifyChildren true, or no XML visibility, this node takes newState; otherwise it
        // stays shown if it already was or its XML says visible, so newState alone can't change
        // it. Descendants are always visited with false, e.g. hiding a group leaves a child with
        // visible="true" shown.
        isElementShown = (modifyChildren || isVisibleSetInXML == VISIBILITY_UNSET) ? newState : (this.isElementShown || isVisibleSetInXML == VISIBILITY_VISIBLE);
        for (GuiBase o : childElementList) {
            o.setRecursiveVisibility(newState, false);
        }
    }

    public void notifyNavigation(GuiState.MatchProperty property, GuiState.MatchType matchType, String targetId) {
        // Reacts only when both property and id match; the element should be shown exactly when
        // the navigation's match type equals showMatchType, and it is redrawn only if that changes
        // its state.
        if (showMatchProperty == property && TextUtils.equals(showMatchId, targetId)) {
            if ((showMatchType == matchType) != isElementShown) {
                setRecursiveVisibility(showMatchType == matchType, true);
                drawView();
            }
        }
    }

    /**
     * Walks up the parent chain and stops at the first page, or at the root with null;
     * getParentGroup does the same for groups.
     */
    public GuiPage getParentPage() {
        if (this instanceof GuiPage)
            return (GuiPage)this;
        if (this instanceof GuiRoot)
            return null;

        return parent.getParentPage();
    }

    public GuiGroup getParentGroup() {
        if (this instanceof GuiGroup)
            return (GuiGroup)this;
        if (this instanceof GuiRoot)
            return null;

        return parent.getParentGroup();
    }

    /**
     * Returns true if this is inside the given container. If container == this, it returns true
     * @param container
     * @return
     */
    public boolean isInside(Container container) {
        if (container == this)
            return true;

        Container ancestor = parent;
        while (ancestor != null) {
            if (ancestor == container)
                return true;
            else
                ancestor = ancestor.parent;
        }
        return false;
    }

    /**
     * Returns the first panel in this subtree whose controlId matches matchId and whose panel type
     * matches matchType (any type if matchType is null), or null if there is none.
     */
    public GuiPanel baseFindPanelDialogWithControlId(String matchId, GuiPanel.EnumGuiPanelType matchType) {
        // Depth-first, checking this node before its children, so the match nearest the top in XML
        // order wins; ids are compared ignoring case.
        if (this.controlId.equalsIgnoreCase(matchId)) {
            if (this instanceof GuiPanel && (matchType == null || matchType == ((GuiPanel)this).panelType))
                return (GuiPanel)this;
        }

        for (GuiBase subContainer: childElementList) {
            GuiPanel subContainerResult = subContainer.baseFindPanelDialogWithControlId(matchId, matchType);
            if (subContainerResult != null) {
                return subContainerResult;
            }
        }
        return null;
    }

    // This sets element show to true on the parent container and all containers recursively upwards.
    // Sibling pages and groups are hidden, other siblings get their xml visibility back
    public void showParentHideSiblings() {

        // Recursing into the parent first makes the chain from the top down to this element shown
        // before siblings are changed at each level.
        if (parent != null) {
            // Make sure parent's parent is shown
            parent.showParentHideSiblings();
            // Set this to show
            parent.isElementShown = true;

            if (parent.childElementList != null) {
                for (GuiBase o: parent.childElementList) {
                    // Show this element
                    if (o == this)
                        o.isElementShown = true;
                    else {

                        // Both calls pass false for modifyChildren, so a sibling with XML
                        // visibility set keeps it, or stays shown if already shown, while one
                        // without it takes the given value.
                        if (o instanceof GuiPage || o instanceof GuiGroup) {
                            // Hide other pages and groups
                            o.setRecursiveVisibility(false, false);
                        } else {
                            // Reset visibility to whatever it is set to in the xml
                            o.setRecursiveVisibility(true, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * The base only draws its children; elements with a view override this.
     */
    public void drawView() {
        for (GuiBase o : childElementList) {
            o.drawView();
        }
    }

    // If a control value changes, this is called
    public void controlValueChanged(String newValue) {
        // Elements registered as listeners through controlId must override this to react; the base
        // only logs.
        Debugger.e("gui", this  + " does not know how to handle a value change from a control element");
    }

    /**
     * Must be called on the root first and only after root.controls is filled, because each node
     * reads its parent's final sizes and looks up its control element.
     */
    protected void onParseComplete(GuiRoot root) {
        this.root = root;
        root.guiBasePerId.put(id, this);

        // Wheel press, release and hold map to ENTER down, up and held, clockwise to DPAD_DOWN and
        // counter-clockwise to DPAD_UP; other triggers are not put in the key maps here.
        for (GuiAction action: actions) {
            switch (action.extTrigger) {
                case WHEEL_PRESSED:
                    addKeyDownAction(KeyEvent.KEYCODE_ENTER, action);
                    break;
                case WHEEL_RELEASED:
                    addKeyUpAction(KeyEvent.KEYCODE_ENTER, action);
                    break;
                case WHEEL_HOLD:
                    addKeyHeldAction(KeyEvent.KEYCODE_ENTER, action);
                    break;
                case WHEEL_CW:
                    addKeyDownAction(KeyEvent.KEYCODE_DPAD_DOWN, action);
                    break;
                case WHEEL_CCW:
                    addKeyDownAction(KeyEvent.KEYCODE_DPAD_UP, action);
                    break;
                default:
            }
        }

        // A node with no controlId takes its parent's, so one id set on a container reaches its
        // whole subtree.
        if (parent != null && TextUtils.isEmpty(controlId))
            controlId = parent.controlId;

        if (!TextUtils.isEmpty(controlId)) {
            GuiElement controlElement = root.controls.get(controlId);
            if (controlElement != null)
                controlElement.addControlValueChangeListener(this);
            else
                Debugger.e("gui", "No matching element for controlId " + controlId);
        }

        // Layout starts from the design-time values and is rewritten below.
        xNoDpi = xOrg;
        yNoDpi = yOrg;
        wNoDpi = wOrg;
        hNoDpi = hOrg;


        if (! (this instanceof GuiRoot) && !(this instanceof GuiGroup) && !(this instanceof GuiPage)) {
            // A width of zero means "as wide as the parent", with the parent's ratio and original
            // width, which children scale from.
            if (wNoDpi > 0)  {
                ratioW = getRatioWidth();
                wNoDpi *= ratioW;
            }
            else {
                ratioW = parent.ratioW;
                wNoDpi =  parent.wNoDpi;
                wOrg = parent.wOrg;
            }
            if (hNoDpi > 0) {
                ratioH = getRatioHeight();
                hNoDpi *= ratioH;
            }
            else {
                ratioH = parent.ratioH;
                hNoDpi =  parent.hNoDpi;
                hOrg = parent.hOrg;
            }


            // If scaleFlag has any of the locking flags -> use the same dist from the side
            float newXfromLeftOrg, newXfromRightOrg;
            // Lock-left keeps the design x; lock-right keeps the distance to the parent's right
            // edge, e.g. parent wOrg 400, x 350 keeps 50 and a 600-wide parent gives 550;
            // otherwise x scales with the parent, e.g. 100*600/400 = 150.
            if ((scaleFlag & SCALE_LOCK_LEFT) == SCALE_LOCK_LEFT) {
                newXfromLeftOrg = xNoDpi;
            }
            else if ((scaleFlag & SCALE_LOCK_RIGHT) == SCALE_LOCK_RIGHT) {
                newXfromRightOrg = parent.wOrg - xNoDpi;
                newXfromLeftOrg = parent.wNoDpi - newXfromRightOrg;
            }
            // Otherwise calculate the same ratio from left
            else
                newXfromLeftOrg = xNoDpi * (parent.wNoDpi / parent.wOrg);

            // If scaleFlag has any of the locking flags -> use the same dist from the side
            float newYfromTopOrg, newYfromBottomOrg;
            // Same rule vertically: lock-top keeps y, lock-bottom keeps the distance to the
            // parent's bottom edge, otherwise y scales by parent.hNoDpi / parent.hOrg.
            if ((scaleFlag & SCALE_LOCK_TOP) == SCALE_LOCK_TOP) {
                newYfromTopOrg = yNoDpi;
            }
            else if ((scaleFlag & SCALE_LOCK_BOTTOM) == SCALE_LOCK_BOTTOM) {
                newYfromBottomOrg = parent.hOrg - yNoDpi;
                newYfromTopOrg = parent.hNoDpi - newYfromBottomOrg;
            }
            // Otherwise calculate the same ratio from top
            else
                newYfromTopOrg = yNoDpi * (parent.hNoDpi / parent.hOrg);
            // Set x,y according to the reference position


            // mid horisontal
            if (referencePosition == EnumGuiReferencePosition.Left || referencePosition == EnumGuiReferencePosition.TopLeft
                    || referencePosition == EnumGuiReferencePosition.BottomLeft) {
                xNoDpi = newXfromLeftOrg;
            } else {
                // Right
                if (referencePosition == EnumGuiReferencePosition.Right || referencePosition == EnumGuiReferencePosition.TopRight
                        || referencePosition == EnumGuiReferencePosition.BottomRight) {
                    xNoDpi = newXfromLeftOrg - wNoDpi;
                } else {
                    // Center
                    xNoDpi = newXfromLeftOrg - (wNoDpi / 2f);
                }
            }
            // mid vertical
            if (referencePosition == EnumGuiReferencePosition.Top || referencePosition == EnumGuiReferencePosition.TopLeft
                    || referencePosition == EnumGuiReferencePosition.TopRight) {
                yNoDpi = newYfromTopOrg;
            } else {
                // Bottom
                if (referencePosition == EnumGuiReferencePosition.Bottom || referencePosition == EnumGuiReferencePosition.BottomLeft
                        || referencePosition == EnumGuiReferencePosition.BottomRight) {
                    yNoDpi = newYfromTopOrg - hNoDpi;
                } else {
                    // Center
                    yNoDpi = newYfromTopOrg - (hNoDpi / 2f);
                }
            }
        }
        else {
            // Root, groups and pages fill the whole GUI area from the origin, and their ratios
            // compare that area with the design size, e.g. 1280 wide over 1024 gives ratioW 1.25.
            xNoDpi=0;
            yNoDpi = 0;
            wNoDpi = root.guiAreaWidth;
            hNoDpi = root.guiAreaHeight;

            // If the original size is not set, take it from root or from the gui area
            if (wOrg <= 0) {
                if (root.wOrg > 0)
                    wOrg = root.wOrg;
                else
                    wOrg = Math.round(root.guiAreaWidth);
            }

            if (hOrg <= 0) {
                if (root.hOrg > 0)
                    hOrg = root.hOrg;
                else
                    hOrg = Math.round(root.guiAreaHeight);
            }

            ratioW = root.guiAreaWidth / wOrg;
            ratioH = root.guiAreaHeight / hOrg;
        }

        // The dpi factors turn layout units into pixels; width and height are kept at least 1
        // pixel even when they round to zero.
        x = Math.round(xNoDpi*root.dpiScaleFactorWidth);
        y = Math.round(yNoDpi*root.dpiScaleFactorHeight);
        w = Math.max(1, Math.round(wNoDpi * root.dpiScaleFactorWidth));
        h = Math.max(1, Math.round(hNoDpi * root.dpiScaleFactorHeight));

        // Uses the pixel w and h just computed.
        calculateRelativeSizes();

        addAllImagesAndFilesToList();

        // Children last, so they find this node's ratios and sizes already set.
        for (GuiBase o: childElementList) {
            o.onParseComplete(root);
        }
    }
    /**
     * Handles any state message received on the tcp connection, like state changes etc. The
     * tokens are the whitespace delimited parts of the message, see the CMD_ constants for
     * the token positions
     *
     * @param tokens
     */
    public void processTCPcommand(String[] tokens) {
        // Only elements matching on VALUE react, and only to messages with at least seven tokens.
        if (!TextUtils.isEmpty(showMatchId) && showMatchProperty == GuiState.MatchProperty.VALUE && tokens.length > 6) {

            boolean needRedraw = false;

            if (tokens[CMD_MATCHID].equals(showMatchId)) {
                boolean equals;
                boolean show = false;
                try {
                    // Values are compared as numbers when both parse, so "1.0" matches "1";
                    // otherwise they are compared as exact text. A missing match value matches nothing.
                    equals = showMatchValue != null && Float.parseFloat(tokens[CMD_VALUE]) == Float.parseFloat(showMatchValue);
                } catch (NumberFormatException e) {
                    // The value is not numeric, compare it as text
                    equals = tokens[CMD_VALUE].equals(showMatchValue);
                }

                // EQUAL shows the element exactly when the values match, NOT_EQUAL exactly when
                // they differ; other match types change nothing, and setRecursiveVisibility and
                // the redraw run only when the state changes.
                if (showMatchType == GuiState.MatchType.EQUAL) {
                    if (isElementShown != equals) {
                        show = equals;
                        needRedraw = true;

                        setRecursiveVisibility(show, true);
                    }
                }
                else if (showMatchType == GuiState.MatchType.NOT_EQUAL) {
                    if (isElementShown == equals) {
                        show = !equals;
                        needRedraw = true;

                        setRecursiveVisibility(show, true);
                    }
                }

                if (needRedraw) {
                    drawView();
                }
            }
        }
    }

    /**
     * The base only passes the call to every child.
     */
    public void freeResources() {

        for (GuiBase o : childElementList) {
            o.freeResources();
        }
    }

    /**
     * Subclasses build their own view here; this class never calls it.
     */
    protected abstract GuiBaseView createView();

    @Override
    public String toString() {
        // Simple class name and id, e.g. "GuiPanel (p1)".
        return this.getClass().getSimpleName() + " (" + id + ")";
    }
}
