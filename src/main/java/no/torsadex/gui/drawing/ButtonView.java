/*
 * Shows a GUI button element as an Android view. It is an inner view that draws an optional
 * background image, an icon and a label. A GuiState (the Release state, or the Step state when
 * Release is missing) decides colours, images and text through setState, which reloads images and
 * repositions the label. The text layout step can widen, shift or heighten the shared element's
 * bounds and posts new layout params to the view. freeImages drops the drawables, and updateImages
 * reapplies the current state so the images are loaded again.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.TextAttributes;
import no.torsadex.smartly.utils.ResourceCache;

public class ButtonView extends GuiBaseView {

	/**
	 * Draws everything for the button itself and keeps copies of the current state, text geometry
	 * and drawables that onDraw reads.
	 */
	class LabeledButton extends View {

		TextPaint textPaint = new TextPaint();
		BitmapDrawable backgroundImage;
        BitmapDrawable iconDrawable;
        String text;
        int textX;
        int textY;
        int textColor;
        int backgroundX;
        int backgroundY;
        /**
         * The button size is taken from the element before text layout can enlarge element.w or
         * element.h. Background bounds and the ICONRIGHT text start keep using these original
         * values.
         */
        int buttonWidth;
        int buttonHeight;
        int textAlign;
        int backgroundColor;
        GuiState state;
        float textSize;

		LabeledButton(Context context) {
			super(context);
			// Reads the outer element field, so ButtonView must assign element before building
			// this view.
			ResourceCache resourceCache = ResourceCache.getInstance();
            textPaint.setTypeface(resourceCache.getFont(element.textAttributes.isTextBold
					? ResourceCache.FontWeight.BOLD
					: ResourceCache.FontWeight.REGULAR));
			textPaint.setAntiAlias(true);

			buttonWidth = element.w;
			buttonHeight = element.h;

            if (!TextUtils.isEmpty(element.iconName)) {
                iconDrawable = resourceCache.getBitmapDrawable(element.iconName, element.imgW, element.imgH, ButtonView.this);
			}

            if (element.text != null) {
				text = element.text;
				setTextInformation(element.textAttributes);
			}

			setBackgroundColor(element.backgroundColor);

            // This local hides the state field, so the field stays null and the first setState
            // always applies.
            GuiState state = element.getGuiStateForStateType(GuiState.StateType.Release);
			if (state != null) {
				setState(state);
			}
		}

		void setState(GuiState newState) {
			if (newState == null) {
				Debugger.e("button", "Tried to set newState null");
				return;
			}

			// The state is skipped only when it is the same object, each named image is already
			// loaded and the colour matches. Because freeImages nulls the drawables, updateImages
			// fails this check and reloads them.
			if (newState == state
					&& (TextUtils.isEmpty(state.backgroundImageName) || backgroundImage != null)
					&& (TextUtils.isEmpty(state.iconName) || iconDrawable != null)
					&& state.backgroundColor == backgroundColor) {
				return;
			}

			// A state colour of 0 counts as unset and falls back to the element's colour.
			backgroundColor = (newState.backgroundColor != 0) ? newState.backgroundColor : element.backgroundColor;
			setBackgroundColor(backgroundColor);

            // A background image is loaded only when the resulting colour is 0, so a colour takes
            // priority over an image.
            if (backgroundColor == 0 && !TextUtils.isEmpty(newState.backgroundImageName)) {
                backgroundImage = ResourceCache.getInstance().getBitmapDrawable(newState.backgroundImageName, buttonWidth, buttonHeight, ButtonView.this);
			} else {
                backgroundImage = null;
			}

			if (!TextUtils.isEmpty(newState.iconName)) {
                iconDrawable = ResourceCache.getInstance().getBitmapDrawable(newState.iconName, element.imgW, element.imgH, ButtonView.this);
			} else {
                iconDrawable = null;
			}

			// A state without text keeps the previous label, and the label's layout is still
			// recomputed with the new attributes.
			if (newState.text != null) {
                text = newState.text;
			}

			if (text != null) {
				setTextInformation(newState.textAttributes);
			}

            state = newState;

			postInvalidate();
		}

		private void setTextInformation(TextAttributes textAttributes) {
			textColor = textAttributes.textColor;
			textAlign = textAttributes.textAlign;

			textSize = textAttributes.getSuitableTextSize(text, element.textW, element.textH);
			textPaint.setTextSize(textSize);

			textX = element.textX;

            int overflow = 0;
            // Overflow is how far the label, capped at 1.5 × textW, reaches past element.w. For
            // example, textX 10, width 120, textW 100 and w 100 give 10 + 120 − 100 = 30.
            if ((textAttributes.textAlign & TextAttributes.ALIGN_BELOW) != 0 || (textAttributes.textAlign & TextAttributes.ALIGN_ICONRIGHT) != 0 || textX > buttonWidth || textY > buttonHeight) {
				// Find out what we need to adjust
                overflow = (textX + (int) Math.min(textPaint.measureText(text), 1.5f * element.textW)) - element.w;
			}

			// Left-aligned text grows the element to the right by the overflow and leaves x
			// unchanged.
			if ((textAttributes.textAlign & TextAttributes.ALIGN_LEFT) != 0) {
                textPaint.setTextAlign(Paint.Align.LEFT);
				if (overflow > 0) {
                    element.w += overflow;
				}
			} else if ((textAttributes.textAlign & TextAttributes.ALIGN_HCENTER) != 0) {
				// With overflow 30, x moves left by 15, w grows to 130 and the label is then
				// centred at w / 2 = 65, so the adjustment to textX is overwritten.
				textPaint.setTextAlign(Paint.Align.CENTER);
				if (overflow >= 0) {
                    textX += overflow / 2;
                    element.x -= overflow / 2;
                    backgroundX += overflow / 2;
                    element.imgX += overflow / 2;
                    element.w += overflow;
				}
                textX = element.w / 2;
            } else if ((textAttributes.textAlign & TextAttributes.ALIGN_RIGHT) != 0) {
				// Right-aligned text grows leftwards: x moves back by the overflow while the
				// background and icon shift forward by the same amount to stay put on screen.
				textPaint.setTextAlign(Paint.Align.RIGHT);
				if (overflow > 0) {
                    element.x -= overflow;
                    backgroundX += overflow;
                    element.imgX += overflow;
                    element.w += overflow;
				}
            } else if ((textAttributes.textAlign & TextAttributes.ALIGN_ICONRIGHT) != 0) {
                // Only reached when no left, centre or right bit is set. The label starts at the
                // original button edge and the element is widened to its measured end.
                textPaint.setTextAlign(Paint.Align.LEFT);
				textX = buttonWidth;

				int textWidth = (int) textPaint.measureText(text);
                element.w = textX + textWidth;
			}

            textY = element.textY;
			int textHeight;

            // A textH of 0 means the whole original button height is used for vertical alignment.
            if (element.textH != 0) {
				// We have a height
                textHeight = element.textH;
			} else {
				textHeight = buttonHeight;
			}

			if ((textAttributes.textAlign & TextAttributes.ALIGN_TOP) != 0) {
                // ascent() is negative, so subtracting it moves the baseline down by the height
                // above the baseline.
                textY -= textPaint.ascent();
			}
			if ((textAttributes.textAlign & TextAttributes.ALIGN_VCENTER) != 0) {
                // Centres the glyphs in textHeight. For example, height 40, ascent −15 and descent
                // 4 give (40 + 11) / 2 = 25.5, truncated to 25 when added to the int.
                textY += (textHeight - (textPaint.descent() + textPaint.ascent())) / 2;
			}
			if ((textAttributes.textAlign & TextAttributes.ALIGN_BOTTOM) != 0) {
                textY += textHeight - textPaint.descent();
			}
			if ((textAttributes.textAlign & TextAttributes.ALIGN_BELOW) != 0) {
                if (element.textH != 0) {
                    // The label sits under the button, and element.h grows so the descent below
                    // the baseline still fits.
                    textY = buttonHeight + (int) ((element.textH - (textPaint.descent() + textPaint.ascent())) / 2);
				} else {
                    textY = buttonHeight - (int) textPaint.ascent();
				}
                element.h = Math.max(element.h, textY + (int) textPaint.descent());
			}

            // The possibly enlarged bounds are applied through post so setLayoutParams runs on the
            // view's thread. Failures at either step are ignored.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(element.w, element.h);
            layoutParams.leftMargin = element.x;
            layoutParams.topMargin = element.y;

			try {
				post(new Runnable() {
					@Override
					public void run() {

						try {
							setLayoutParams(layoutParams);
						} catch (Throwable e1) {
							// Ignored
						}
					}
				});
			} catch (Throwable e) {
				// Ignored
			}
		}

		@Override
        protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Drawing order is background, then icon, then text, so the label paints over both
			// images.
			if (backgroundImage != null) {
                backgroundImage.setBounds(backgroundX, backgroundY, backgroundX + buttonWidth, backgroundY + buttonHeight);
				backgroundImage.draw(canvas);
			}

            if (iconDrawable != null) {
                iconDrawable.setBounds(element.imgX, element.imgY, element.imgX + element.imgW, element.imgY + element.imgH);
				iconDrawable.draw(canvas);
			}

            if (text != null) {
				try {
					textPaint.setColor(textColor);

					// Ellipsize the text to the width of the view
					canvas.drawText(TextUtils.ellipsize(text, textPaint, getWidth(), TextUtils.TruncateAt.END).toString(), textX, textY, textPaint);
				} catch (Throwable e) {
					// Ignored
				}
			}
		}
	}

    private LabeledButton labelButton;
    private GuiElement element;

	public ButtonView(GuiElement newElement) {
        // element must be set before LabeledButton is built, because its constructor reads the
        // element. guiBase refers to the same element.
        element = newElement;
        guiBase = newElement;

		labelButton = new LabeledButton(Global.getContext());
        labelButton.setOnTouchListener(this);

        // The Release state is preferred. The Step state is used only without one and is also
        // stored on the element as guiStateStep.
        GuiState state = element.getGuiStateForStateType(GuiState.StateType.Release);
		if (state != null) {
            doFormattingForGuiState(state);
		} else {
            state = element.getGuiStateForStateType(GuiState.StateType.Step);
			if (state != null) {
                element.guiStateStep = state;
                doFormattingForGuiState(state);
			}
		}
		
		// The label view becomes the content view that the base class and the week timer's
		// postInvalidate work with.
		contentView = labelButton;
	}

	@Override
    public void doFormattingForGuiState(final GuiState newState) {
        labelButton.setState(newState);
	}

	@Override
	public void setText(String text) {
		// Replaces only the drawn string. Size, alignment and element bounds are not recomputed.
		labelButton.text = text;

		labelButton.postInvalidate();
	}

	@Override
	public void updateImages() {
		// Reapplies the current state. After freeImages this reloads each named image, while a
		// null state only logs.
		labelButton.setState(labelButton.state);
	}

	@Override
	public void freeImages() {
		// Dropping the references leaves onDraw drawing text and background colour only until
		// updateImages runs.
		labelButton.backgroundImage = null;
		labelButton.iconDrawable = null;
	}
}
