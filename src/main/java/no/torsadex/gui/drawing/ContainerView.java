/*
 * Wraps a container element in a relative layout that its children's views are placed into. The
 * constructor accepts only a Container, uses the given layout or a new one, registers the touch
 * handler, then loads the background image and colour. addChild positions each child's view by the
 * child's x, y, w and h.
 */
package no.torsadex.gui.drawing;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import no.torsadex.Global;
import no.torsadex.gui.Container;
import no.torsadex.gui.GuiBase;

public class ContainerView extends GuiBaseView {
	private ViewGroup viewGroup;

	public ContainerView(GuiBase guiBase, RelativeLayout contentView) {
		super();
		// A non-Container argument throws before any view is set up.
		if (guiBase instanceof Container) {
			this.guiBase = guiBase;
		} else {
			throw new IllegalArgumentException("Argument must be a subclass of Container");
		}

		if (contentView == null) {
			contentView = new RelativeLayout(Global.getContext());
		}
		this.viewGroup = contentView;
		this.contentView = contentView;
		this.contentView.setOnTouchListener(this);
		updateImages();

		setBackgroundColor();
	}

	public ContainerView(GuiBase guiBase) {
		this(guiBase, null);
	}

	/**
	 * Leaves guiBase and both view fields null.
	 */
	public ContainerView() {
	}


	public ViewGroup getViewGroup() {
		return viewGroup;
	}

	public void setViewGroup(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}

	public void addChild(GuiBase child) {
		GuiBaseView childView = child.guiBaseView;
		if (childView != null) {
			// A child without a view is skipped; x and y become left and top margins, w and h the
			// size.
			viewGroup.addView(childView.getContentView(), childView.createParams(childView.guiBase.x, childView.guiBase.y, childView.guiBase.w, childView.guiBase.h));
		}
	}

	@Override public void updateImages() {
		// The background view is created once at the container's full size, then reused through
		// changeImageTo; with no image name nothing changes.
		if (!TextUtils.isEmpty(guiBase.backgroundImageName)) {
			if (backgroundView == null) {
				backgroundView = new GuiImageView(this, this.guiBase.root.getGuiActivity(), this.guiBase.backgroundImageName, 0, 0, this.guiBase.w, this.guiBase.h);
				((RelativeLayout) contentView).addView(backgroundView.imageView, backgroundView.getLayoutParams());
			} else {
				backgroundView.changeImageTo(this.guiBase.backgroundImageName, this);
			}
		}
	}
}
