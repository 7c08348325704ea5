/*
 * Base for elements that hold children. After XML parsing it links each child to this parent and
 * passes down scale and font defaults. When drawn, it creates its view lazily, registers that view
 * with its own parent, then defers to the base drawing.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.gui.drawing.ContainerView;
import no.torsadex.gui.drawing.GuiBaseView;

import org.simpleframework.xml.core.Commit;

public abstract class Container extends GuiBase {
    ContainerView containerView;

    /*
     Called when all child elements have been attached to this element
      */
    @Commit
    public void commit() {
        for (GuiBase guiBase : childElementList) {
            guiBase.parent = this;
            // A child still at the default scale of 1.0 inherits this container's scale; likewise,
            // an empty font name is replaced with this container's font.
            if (guiBase.scaleFactor == 1.0f) {
                guiBase.scaleFactor = scaleFactor;
            }
            if (TextUtils.isEmpty(guiBase.textFontName)) {
                guiBase.textFontName = textFontName;
            }
        }
    }

    public void addViewFromChild(GuiBase child) {
        if (containerView == null) {
            if (guiBaseView == null) {
                Debugger.e("gui", "Tried to add child to parent without view. Child=" + child + ", parent=" + this);
                return;
            }
            // The view is cast once and cached, so children added later reuse it; while there is
            // no view yet, the child is logged and dropped.
            containerView = (ContainerView) guiBaseView;
        }

        containerView.addChild(child);
    }

    @Override
    public void drawView() {
        if (!isElementShown) {
            if (guiBaseView == null) return;

            guiBaseView.hideView();

        } else {
            if (guiBaseView != null) {
                guiBaseView.showView();
            }
        }

        // A hidden container with no view has already returned above, so views are only created
        // for shown containers.
        if (guiBaseView == null) {
            guiBaseView = createView();
            parent.addViewFromChild(this);
        }

        super.drawView();
    }

    @Override
    protected GuiBaseView createView() {
        return new ContainerView(this);
    }
}
