/*
 * Describes one visual state of a GuiElement, parsed from XML: colours, icon and text attributes,
 * an optional condition tested against incoming command arrays, and actions run for it. After
 * parsing, setParent fills unset icon, image and text settings from the owning element. isMatch
 * then decides whether a command selects this state, and setInactive stops any sound or delayed
 * page change that its actions started.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class GuiState {
    public GuiElement element;
    /**
     * Colours are stored as signed ints; the long-typed accessors below let the XML hold the
     * unsigned form.
     */
    public int backgroundColor = 0;
    public int lineColor = 0xffffffff;
    public TextAttributes textAttributes = new TextAttributes();
    /**
     * Action entries sit inline as Action children of the state element.
     */
    @ElementList(entry = "Action", inline = true, required = false)
    protected ArrayList<GuiAction> actionList = new ArrayList<>();
    @Attribute(name = "id", required = false)
    public String id;
    @Attribute(name = "type", required = false)
    public StateType stateType = StateType.None;
    @Attribute(name = "matchProperty", required = false)
    public MatchProperty matchProperty = MatchProperty.VALUE;
    @Attribute(name = "matchType", required = false)
    public MatchType matchType = MatchType.NA;
    @Attribute(name = "matchValue", required = false)
    public String matchValue = "";
    @Attribute(name = "img", required = false)
    public String iconName;
    @Attribute(name = "bckImage", required = false)
    public String backgroundImageName;
    @Attribute(name = "text", required = false)
    public String text;
    @Attribute(name = "prop", required = false)
    public String properties = "";
    @Attribute(name = "adr", required = false)
    public String uri = "";
    @Attribute(name = "blinkDuration", required = false)
    public float blinkDuration = 0;
    @Attribute(name = "blinkInterval", required = false)
    public float blinkInterval = 0;
    @Attribute(name = "txtFormat", required = false)
    public String textFormat = "";

    @Attribute(name = "bckColor", required = false)
    public void setBackgroundColor(long backgroundColor) {
        // Values above Integer.MAX_VALUE wrap on the cast, e.g. 4294967295 becomes -1.
        this.backgroundColor = (int) backgroundColor;
    }

    @Attribute(name = "bckColor", required = false)
    public long getBackgroundColor() {
        return this.backgroundColor;
    }

    @Attribute(name = "lineCol", required = false)
    public void setLineColor(long lineColor) {
        this.lineColor = (int) lineColor;
    }

    @Attribute(name = "lineCol", required = false)
    public long getLineColor() {
        return this.lineColor;
    }

    @Attribute(name = "fontSize", empty = "0", required = false)
    private void setFontSize(String fontSize) {
        // Only plain digit strings are applied: "12" sets size 12, while "12.5" is ignored and
        // keeps the previous size.
        if (TextUtils.isDigitsOnly(fontSize)) {
            textAttributes.textSize = Integer.parseInt(fontSize);
        }
    }

    @Attribute(name = "fontSize", empty = "0", required = false)
    private String getFontSize() {
        return Integer.toString(textAttributes.textSize);
    }

    @Attribute(name = "fontBold", required = false)
    private void setTextBold(boolean textBold) {
        textAttributes.isTextBold = textBold;
    }

    @Attribute(name = "fontBold", required = false)
    private boolean getTextBold() {
        return textAttributes.isTextBold;
    }

    @Attribute(name = "fontCol", empty = "0", required = false)
    private void setFontColor(String fontColor) {
        if (TextUtils.isDigitsOnly(fontColor)) {
            // The digits are parsed as a long and truncated to an int, so unsigned colour values
            // survive the round trip through the getter's mask.
            textAttributes.textColor = (int) Long.parseLong(fontColor);
        }
    }

    @Attribute(name = "fontCol", empty = "0", required = false)
    private String getFontColor() {
        // Masking with 0xffffffffL writes the colour back unsigned, e.g. -1 becomes 4294967295.
        return Long.toString(textAttributes.textColor & 0xffffffffL);
    }

    @Attribute(name = "txtAlign", empty = "", required = false)
    private void setTextAlign(String textAlign) {
        // Parsing of the alignment string is delegated to TextAttributes.
        textAttributes.setTextAlign(textAlign);
    }

    @Attribute(name = "txtAlign", empty = "", required = false)
    private String getTextAlign() {
        return "";
    }

    public enum StateType {
        None,
        Release,
        Pressed,
        Hold,
        Selected,
        Knob,
        KnobPressed,
        Fill,
        Bck,
        Txt,
        Scene,
        Unselected,
        Step,
        Idle,
        Authenticated,
        PlayVideo,
        PlayAudio,
    }

    public enum MatchProperty {
        VALUE,
        STATE,
        ENABLE,
        PAGE,
        GROUP,
        PANEL,
        CONTROL
    }

    public enum MatchType {
        NA,
        NOT_EQUAL,
        EQUAL,
        LESS,
        MORE,
        BETWEEN,
        OUTSIDE,
        ARRAY_INDEX,
        DEFAULT,
        ALARM,
        TIMER,
        STATE,
        DATE,
        URL,
    }

    /**
     * Must run after parsing and receive the owning element, because unset icon, background image
     * and text settings are copied from it. Zero counts as unset for size, alignment and colour,
     * so a state set to 0 takes the element's value.
     */
    protected void setParent(GuiElement parentElement) {
        this.element = parentElement;

        // update icon name
        if (TextUtils.isEmpty(this.iconName)) {
            this.iconName = element.iconName;
        }

        // update background image name
        if (TextUtils.isEmpty(this.backgroundImageName)) {
            this.backgroundImageName = element.backgroundImageName;
        }

        // update text settings
        this.textAttributes.element = parentElement;

        if (this.textAttributes.textSize == 0) {
            this.textAttributes.textSize = parentElement.textAttributes.textSize;
        }

        if (this.textAttributes.textAlign == 0) {
            this.textAttributes.textAlign = parentElement.textAttributes.textAlign;
        }

        if (this.textAttributes.textColor == 0) {
            this.textAttributes.textColor = parentElement.textAttributes.textColor;
        }
    }

    /*
    Checks whether the condition of this state (matchProperty, matchType, matchValue)
    matches the given command. Values are compared as numbers when possible, else as strings.
     */
    public boolean isMatch(String[] ssn) {
        // no condition set
        if (this.matchType == MatchType.NA) return false;

        // wrong input parameters, ssn commands needs atleast 6 elements
        if (ssn.length < 6) return false;

        // Only EQUAL and NOT_EQUAL compare anything; every other match type accepts any command
        // with six or more entries.
        if (this.matchType == MatchType.EQUAL || this.matchType == MatchType.NOT_EQUAL) {
            String valueToMatch = null;

            // ENABLE reads index 4 and STATE reads index 5; every other property reads the value
            // at index 6, which needs a seventh entry.
            switch (this.matchProperty) {
                case ENABLE:
                    valueToMatch = ssn[4];
                    break;

                case STATE:
                    valueToMatch = ssn[5];
                    break;

                default:
                    if (ssn.length < 7) return false;
                    valueToMatch = ssn[6];
                    break;
            }

            // Numeric comparison lets "5" and "5.0" match; if either side is not a number, the
            // strings must match exactly, case included.
            boolean match;
            try {
                // try to compare numbers
                match = (Float.parseFloat(valueToMatch) == Float.parseFloat(this.matchValue));
            } catch (NumberFormatException e) {
                // fallback to comparing strings
                match = this.matchValue.equals(valueToMatch);
            }

            // NOT_EQUAL inverts the result: matchValue "5" against "5.0" gives true for EQUAL and
            // false for NOT_EQUAL.
            return (this.matchType == MatchType.EQUAL) == match;
        }

        return true;
    }

    public void setInactive() {
        // Playing sounds are stopped and released, and pending delayed page changes are cancelled;
        // other actions are left alone.
        for (GuiAction action : actionList) {
            if (action.actionCommand == GuiAction.EnumGuiActionCommand.PlaySoundLoop ||
                    action.actionCommand == GuiAction.EnumGuiActionCommand.PlaySound) {
                action.stopPlaying();

            } else if (action.actionCommand == GuiAction.EnumGuiActionCommand.GotoPageDelayed) {
                action.stopDelayedAction();
            }
        }
    }

    @Override
    public String toString() {
        // The element's matchId is included only when an element is set and has one.
        if (element != null && element.matchId != null) {
            return this.stateType + " (" + this.matchProperty + " " + element.matchId + ' ' + this.matchType + " "
                    + this.matchValue + ") " + this.id;
        }

        return this.stateType + " (" + this.matchProperty + " " + this.matchType + ' ' + this.matchValue + ") "
                + this.id;
    }
}
