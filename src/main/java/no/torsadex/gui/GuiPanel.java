/*
 * Panel container whose type decides how it appears. ONECHILD panels hide their ONECHILD siblings,
 * POPUP and DIALOG panels raise the root overlay first, PAGER panels get a pager view, and every
 * non-NORMAL panel is raised above its siblings. show and hide change visibility through
 * setRecursiveVisibility and then redraw; show also switches to the panel's page first.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import no.torsadex.gui.drawing.ContainerView;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.PagerView;
import no.torsadex.gui.drawing.PanelView;
import no.torsadex.handlers.AuthHandler;

import org.simpleframework.xml.Attribute;

public class GuiPanel extends Container {

    @Attribute(name = "type", required = false)
    public EnumGuiPanelType panelType = EnumGuiPanelType.NORMAL;

    @Attribute(name = "alarmKeyCnt", required = false)
    public int alarmKeyCnt = 4;

    public enum EnumGuiPanelType {
        NORMAL,
        SLIDEOUT,
        POPUP,
        SLIDE,
        DIALOG,
        ONECHILD,       // showing one hides the sibling ONECHILD panels
        PAGER,
    }

    @Override
    public void setRecursiveVisibility(final boolean isVisible, final boolean recursive) {
        // Any hide of a panel with a control id resets the PIN on the auth handler registered for
        // that id, if one exists.
        if (!isVisible && !TextUtils.isEmpty(controlId)) {
            // PIN panel closing - if this is a PIN panel we need to reset/close associated authHandler
            AuthHandler authHandler = root.authHandlers.getHandlerForControlId(controlId);
            if (authHandler != null) {
                authHandler.resetPIN();
            }
        }

        if (panelType == EnumGuiPanelType.ONECHILD) {
            // A non-recursive show of a ONECHILD panel is dropped, so it becomes visible through
            // show() after its siblings are hidden; every other change is reported to the root.
            if (!recursive && isVisible) {
                return;
            }
            root.notifyPanelVisibilityChange(id, isVisible);
        }

        super.setRecursiveVisibility(isVisible, recursive);
    }

    public void hide() {
        setRecursiveVisibility(false, true);

        drawView();
    }

    public void show() {
        if (panelType == EnumGuiPanelType.ONECHILD) {
            // Sibling ONECHILD panels are hidden and redrawn before this panel becomes visible.
            for (GuiBase guiBase : parent.childElementList) {
                if (guiBase instanceof GuiPanel && guiBase != this) {
                    GuiPanel siblingPanel = (GuiPanel)guiBase;
                    if (siblingPanel.panelType == EnumGuiPanelType.ONECHILD) {
                        siblingPanel.hide();
                    }
                }
            }
        }

        // if the page on which the panel resides isn't shown, navigate to the page
        final GuiPage parentPage = getParentPage();
        // Navigating first makes the page holding the panel current before the panel is shown.
        if (parentPage != null && root.currentPage != parentPage) {
            root.navigateToPage(parentPage.id, false);
        }

        setRecursiveVisibility(true, true);

        drawView();
    }

    @Override
    public void drawView() {
        if (!isElementShown) {
            if (guiBaseView == null) return;

            guiBaseView.hideView();

        } else {
            if (guiBaseView == null) {
                guiBaseView = createView();
            }

            guiBaseView.showView();

            // A view with no parent in the Android view tree is attached through the parent
            // container.
            if (guiBaseView.getContentView().getParent() == null) {
                // add to parent
                parent.addViewFromChild(this);
            }

            // NORMAL panels keep their stacking order; every other type is raised.
            if (this.panelType != EnumGuiPanelType.NORMAL) {
                if (this.panelType == EnumGuiPanelType.POPUP || this.panelType == EnumGuiPanelType.DIALOG) {
                    // make sure veil is on top before we top ourself
                    root.setOverlay(this);
                }

                ContainerView containerView = (ContainerView)guiBaseView;

                containerView.getContentView().bringToFront();

                // bring the shown children to the front in GUI element order
                for (GuiBase guiBase: childElementList) {
                    // Children are raised in list order, so later shown children end up on top.
                    if (guiBase.isElementShown && guiBase.guiBaseView != null) {
                        containerView.getViewGroup().bringChildToFront(guiBase.guiBaseView.getContentView());
                    }
                }
            }
        }

        // process children
        for (GuiBase guiBase : this.childElementList) {
            // Children are drawn even when this panel is hidden, so each child handles its own
            // hiding.
            guiBase.drawView();
        }
    }

    @Override
    protected GuiBaseView createView() {
        if (panelType == EnumGuiPanelType.PAGER) {
            return new PagerView(this);
        } else {
            return new PanelView(this);
        }
    }
}
