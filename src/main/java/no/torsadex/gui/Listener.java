/*
 * Drives actions from controller messages and navigation events without drawing anything. For each
 * incoming event, every state is checked: matching states run their actions and all others are set
 * inactive, so only the matching states stay active. sendRefresh asks the controller for either a
 * status or an object dump, depending on whether an array-index state is defined.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import no.torsadex.com.ControllerCommand;

public class Listener extends GuiElement {

    @Override
    public void drawView() {
        // Do nothing
    }

    @Override
    public void processTCPcommand(String[] elements) {
        // Messages with six or fewer elements carry no value field and are ignored.
        if (elements.length <= 6) {
            return;
        }
        for (GuiState guiState : stateList) {
            if (guiState.isMatch(elements)) {
                doActionsForState(guiState, false);
            } else {
                guiState.setInactive();
            }
        }
    }

    @Override
    public void notifyNavigation(GuiState.MatchProperty matchProperty, GuiState.MatchType matchType, String targetId) {
        for (GuiState guiState : stateList) {
            // A state fires only when property, type and value all equal the navigation target.
            if (guiState.matchProperty == matchProperty && guiState.matchType == matchType && guiState.matchValue.equals(targetId)) {
                doActionsForState(guiState, false);
            } else {
                guiState.setInactive();
            }
        }
    }

    @Override
    public void sendRefresh() {
        if (!TextUtils.isEmpty(matchId)) {
            GuiState guiState = getGuiStateForMatchType(GuiState.MatchType.ARRAY_INDEX);
            // With no usable ARRAY_INDEX state only a plain status is requested; otherwise "d_obj"
            // is sent for this matchId.
            if (guiState == null || TextUtils.isEmpty(guiState.matchValue) || guiState.matchType != GuiState.MatchType.ARRAY_INDEX) {
                sendCommand(new ControllerCommand("status", matchId));
            } else {
                sendCommand(new ControllerCommand("d_obj", matchId));
            }
        }
    }
}
