package no.torsadex.gui.drawing;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;


import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiPanel;
import no.torsadex.gui.GuiRoot;
import no.torsadex.gui.GuiState;

/**
 * The gui widget on screen: a content view (a RelativeLayout by default) holding an optional background image view
 * and an optional icon view. Handles touch events for the gui element it shows.
 */
public class GuiBaseView implements View.OnTouchListener {

	protected View contentView;
	protected Rect elementTouchArea;
	public GuiImageView iconView;
	public GuiImageView backgroundView;
	public GuiBase guiBase;
	private GuiState guiState;

	private Runnable holdRunnable = null;
	private int touchX;
	private int touchY;
	private boolean touchPressed;
	protected boolean isTouchCanceled;
	private boolean holdTriggered;

	/**
	 * Constructor for creating the view of a gui element, which will be rendered on screen.
	 * 
	 * @param guiBase GuiWidget to be rendered
	 */
	public GuiBaseView(GuiBase guiBase) {
		this.guiBase = guiBase;
		contentView = new RelativeLayout(Global.getContext());

		// The cast requires a GuiElement; any other GuiBase throws ClassCastException here.
		switch (((GuiElement) this.guiBase).elementType) {
		case Line:
			if (this.guiBase.lineColors != null) {
				String[] rgbString = this.guiBase.lineColors.split(" ");
				if (rgbString.length > 0) {
					// Parsed as long and truncated so values above Integer.MAX_VALUE keep their
					// top byte. For example "4294901760" becomes 0xFFFF0000. A non-numeric token
					// throws NumberFormatException.
					int rgbInt = (int) Long.parseLong(rgbString[0]);
					contentView.setBackgroundColor(rgbInt);
				}
			}
			break;
		case Image:
			// Falls through to default, which does nothing more.
			createIconView();
		default:
			break;
		}
		if (Debugger.scopeEnabled("guiinfo")) {
			// Debug tint; a nonzero backgroundColor applied by setBackgroundColor() below replaces
			// it.
			contentView.setBackgroundColor(0x55aa0000);
		}

		contentView.setOnTouchListener(this);
		contentView.setTag(this.guiBase.id);
		setBackgroundColor();
	}

	public GuiBaseView() {
	}

	/**
	 * The gesture detector sees every event first, before overlay and element handling.
	 */
	@Override public boolean onTouch(View v, MotionEvent event) {

		// Should we notify gesture detector?
		if (this.guiBase.root.getGestureDetector() != null) {
			this.guiBase.root.getGestureDetector().onTouchEvent(event);
		}

		// Show the layout details of the touched element
		if (Debugger.scopeEnabled("guiinfo") && event.getAction() == MotionEvent.ACTION_DOWN) {
			GuiBase base = this.guiBase;
			StringBuilder info = new StringBuilder();
			info.append(base.getClass().getSimpleName() + "\n");
			info.append("ID=" + base.id + "\n");
			info.append("Text=" + base.text + "\n");
			info.append("RefPos=" + base.referencePosition + "\n");
			info.append("Scaling=" + base.getScalingFlagText() + "\n");
			info.append("OrgFrame x=" + base.xOrg + " y=" + base.yOrg + " w=" + base.wOrg + " h=" + base.hOrg + "\n");
			info.append("TheFrame x=" + base.x + " y=" + base.y + " w=" + base.w + " h=" + base.h + "\n");
			info.append("Ratio W=" + base.ratioW + " H=" + base.ratioH + "\n");
			if (this.guiBase.parent != null) {
				info.append("ParentFrameOrg x=" + base.parent.xOrg + " y=" + base.parent.yOrg + " w=" + base.parent.wOrg + " h=" + base.parent.hOrg + "\n");
				info.append("ParentFrame x=" + base.parent.x + " y=" + base.parent.y + " w=" + base.parent.w + " h=" + base.parent.h + "\n");
				info.append("Parent Ratio W=" + this.guiBase.parent.ratioW + " H=" + this.guiBase.parent.ratioH + "\n");
			}
			this.guiBase.root.guiActivity.setDebugText(info.toString());
		}

		GuiElement clickedElement = null;
		if (this.guiBase instanceof GuiElement) {
			clickedElement = (GuiElement) this.guiBase;
		} else if (this.guiBase instanceof GuiRoot) {
			// The root consumes every touch and never reaches element handling.
			return true;
		}

		// If we have an overlay active, only a press outside of it should let the event propgate. Otherwise, we consume the event
		GuiPanel currentOverlay = this.guiBase.root.getCurrentOverlay();
		// While an overlay is shown, touches outside it are consumed, and the release dismisses
		// the overlay.
		if (currentOverlay != null) {
			if (!this.guiBase.isInside(currentOverlay)) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Dismiss overlay
					return this.guiBase.root.dismissOverlay();
				}

				return true;
			}
		}

		// Dialog and popup panels consume touches so they don't reach views behind them; other
		// non-pointer views pass them on.
		if (clickedElement == null || !clickedElement.hasPointerEvents) {
			Debugger.e("pointer", "GuiBase wasn't a GuiElement or had no pointer events: id=" + this.guiBase.id);
			return this.guiBase instanceof GuiPanel && (((GuiPanel) this.guiBase).panelType == GuiPanel.EnumGuiPanelType.DIALOG || ((GuiPanel) this.guiBase).panelType == GuiPanel.EnumGuiPanelType.POPUP);
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			touchX = (int) event.getX();
			touchY = (int) event.getY();

			// Stored in parent coordinates. MOVE converts its local x/y by adding the view's
			// left/top: with left 100 and x 30, it tests 130.
			elementTouchArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			isTouchCanceled = false;
			touchPressed = true;
			holdTriggered = false;
			clickedElement.elementWasPressed();

			// Should we set up a "hold" task?
			if (clickedElement.hasHoldActions()) {
				final GuiElement heldElement = clickedElement;
				holdRunnable = new Runnable() {
					@Override public void run() {
						// Runs on the UI thread, as the touch events do. The equals check keeps a
						// runnable from an earlier press from firing. The hold fires 800 ms after DOWN
						// only if the press is still active.
						if (holdRunnable.equals(this) && touchPressed && !isTouchCanceled) {
							holdTriggered = true;
							heldElement.elementWasHeld();
						}
					}
				};
				v.postDelayed(holdRunnable, 800);
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only update if we have changed position...

			if (touchX != (int) event.getX() || touchY != (int) event.getY()) {
				touchX = (int) event.getX();
				touchY = (int) event.getY();

				// Leaving the area cancels the press for good; moving back in doesn't restore it.
				if (elementTouchArea == null || !elementTouchArea.contains(v.getLeft() + touchX, v.getTop() + touchY)) {
					isTouchCanceled = true;
					touchPressed = false;
					clickedElement.elementPressingWasCanceled();
				}
			}

		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			isTouchCanceled = true;
			touchPressed = false;
			clickedElement.elementPressingWasCanceled();

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchPressed = false;
			if (!isTouchCanceled) {

				// Passes false once the hold has fired, so the element can tell a release after a
				// hold from a click.
				clickedElement.elementWasReleased(!holdTriggered);
			}
		} else {
			Debugger.e("pointer", "onTouch() - Touch action Not handled ID=" + event.getAction());
			// Unhandled actions aren't consumed.
			return false;
		}

		return true;
	}

	/**
	 * A nonzero state background color clears the background image. Zero shows the state's
	 * background image instead.
	 */
	public void doFormattingForGuiState(GuiState guiState) {
		if (guiState == null) {
			return;
		}

		contentView.setBackgroundColor(guiState.backgroundColor);

		// First we must check if we have a color
		if (guiState.backgroundColor != 0) {
			if (backgroundView != null) {
				backgroundView.changeImageTo(null, this);
			}
		} else {
			if (backgroundView == null) {
				backgroundView = new GuiImageView(this, this.guiBase.root.getGuiActivity(), guiState.backgroundImageName, 0, 0, guiBase.w, guiBase.h);
				((RelativeLayout) contentView).addView(backgroundView.imageView, backgroundView.getLayoutParams());
			} else {
				backgroundView.changeImageTo(guiState.backgroundImageName, this);
			}
		}

		if (iconView == null) {
			iconView = new GuiImageView(this, this.guiBase.root.getGuiActivity(), guiState.iconName, guiBase.imgX, guiBase.imgY, guiBase.imgW, guiBase.imgH);
			((RelativeLayout) contentView).addView(iconView.imageView, iconView.getLayoutParams());
		} else {
			iconView.changeImageTo(guiState.iconName, this);
		}
		// Keeps the icon above a background view that may have just been added.
		iconView.imageView.bringToFront();

		// Kept so updateImages() can reapply this state later.
		this.guiState = guiState;
	}

	public void updateImages() {
		if (guiBase instanceof GuiElement && ((GuiElement) guiBase).elementType == GuiElement.EnumGuiElementType.Image) {
			if (iconView == null) {
				createIconView();
			} else {
				iconView.changeImageTo(this.guiBase.iconName, this);
			}
		}

		if (guiState != null) {
			doFormattingForGuiState(guiState);
		}

	}

	public void freeImages() {
		if (iconView != null) {
			iconView.changeImageTo(null, this);
		}
		if (backgroundView != null) {
			backgroundView.changeImageTo(null, this);
		}
	}

	public void updateGuiControl(){}

	public void updateGuiState(GuiState state) {

	}

	public void setText(String text) {
	}

	public void setTextString(String s, String varList) {
		// Format the text with the variable list and show it
		s = Utils.formatText(s, varList);
		// Leaves the current text unchanged when formatting gives null.
		if(s == null) return;
		setText(s);
	}

	public View getContentView() {
		return contentView;
	}

	public void showView() {
		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}
		updateImages();
	}

	public void hideView() {
		if (contentView != null) {
			contentView.setVisibility(View.GONE);
		}
	}

	public void setBackgroundColor() {
		// Line elements keep the color set from lineColors. A zero backgroundColor leaves the
		// current background untouched.
		if (!(guiBase instanceof GuiElement && ((GuiElement) guiBase).elementType == GuiElement.EnumGuiElementType.Line)) {
			// If we have no image, set the void color
			if (guiBase.backgroundColor != 0) {
				contentView.setBackgroundColor(guiBase.backgroundColor);
			}
		}
	}

	public void setBlinking(final float blinkFreq, float phase) {
		if (contentView == null) {
			return;
		}
		Animation animation = contentView.getAnimation();
		// blinkFreq is used as a period in milliseconds and phase as a start offset. An identical
		// running animation is kept so the blink isn't restarted.
		if (animation != null && animation.getDuration() == blinkFreq && animation.getStartOffset() == phase) {
			// Same animation, no need to change it
			return;
		} else {
			// Stop current animation
			contentView.setAnimation(null);
		}
		if (blinkFreq != 0) {
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setInterpolator(new Interpolator() {
				// A step, not a fade: the view is transparent for the first half of each cycle and
				// fully opaque for the second.
				@Override public float getInterpolation(float x) {
					if (x < 0.5f) {
						return 0.0f;
					} else {
						return 1.f;
					}
				}
			});
			anim.setStartOffset((long) phase);
			anim.setDuration((long) blinkFreq);
			anim.setRepeatCount(Animation.INFINITE);
			contentView.startAnimation(anim);
		}
	}

	/**
	 * Positions absolutely within a RelativeLayout through the left and top margins.
	 */
	public RelativeLayout.LayoutParams createParams(int leftMargin, int topMargin, int width, int height) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = leftMargin;
		lp.topMargin = topMargin;
		return lp;
	}

	private void createIconView() {
		iconView = new GuiImageView(this, this.guiBase.root.getGuiActivity(), this.guiBase.iconName, this.guiBase.imgX, this.guiBase.imgY, this.guiBase.imgW, this.guiBase.imgH);
		((RelativeLayout) contentView).addView(iconView.imageView, iconView.getLayoutParams());
	}
}
