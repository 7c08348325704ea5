/*
 * Builds the on-screen text for a Text element and places it at the element's text box inside
 * contentView. The text goes in a single-line TextView that ellipsizes at the end, or in a rotated
 * one for vertical orientation. The constructor resolves the initial text (the current user's
 * name, or a formatted clock for date states), strips format placeholders, turns HtmlText into
 * clickable links and picks a font size that fits the box. Later GuiState changes update text,
 * colour, alignment and typeface through updateGuiState, and setText posts each new string to the
 * view's thread.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.grantland.widget.AutofitHelper;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.Text;
import no.torsadex.gui.TextAttributes;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiTextView extends GuiBaseView {
    private TextView textView;
    private Text textElement;

    public GuiTextView(Text textGuiBase) {
        super(textGuiBase);
        textElement = textGuiBase;
        // Vertical text uses the rotating subclass, and its layout box below has width and height
        // swapped.
        if (textGuiBase.orientation == GuiElement.Orientation.Vertical)
            textView = new VerticalTextView(textGuiBase.root.getGuiActivity());
        else
            textView = new TextView(textGuiBase.root.getGuiActivity());
        textView.setTextColor(0xFFFFFFFF);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);

        int gravity = toGravity(textGuiBase.textAttributes.textAlign);
        String text = textGuiBase.text;
        // The curuser id shows the current user's name from Global, and the states are not
        // consulted.
        if ("curuser".equals(textGuiBase.matchId))
            text = Global.getUser().name;
        else
            for (GuiState state : textGuiBase.stateList) {
                // Only DATE states, and DEFAULT states of a curtime element, replace the text.
                // When several match, the last one wins.
                if (state.matchType != GuiState.MatchType.DATE && (state.matchType != GuiState.MatchType.DEFAULT || !"curtime".equals(textGuiBase.matchId)))
                    continue;
                // The clock value is the current time in seconds with the UTC offset added and a
                // fixed number of seconds subtracted. It is passed as a decimal string to
                // formatText with the state's format.
                text = Utils.formatText(String.valueOf((System.currentTimeMillis() + Utils.getUtcOffset()) / 1000 - 315532800L), state.textFormat);
            }

        // Removes placeholders: %st: followed by digits, %f followed by digits, and %t[...] up to
        // the first ]. For example, "Set %f1 now" becomes "Set  now".
        if (text.contains("%")) {
            text = text.replaceAll("%st:\\d+", "").replaceAll("%f\\d+", "").replaceAll("%t\\[.+?\\]", "");
        }
        if (textGuiBase.elementType == GuiElement.EnumGuiElementType.HtmlText) {
            text = text.replaceAll("href=\"(?!https?://)(\\S+)\"", "href=\"http://$1\"");
            Spannable spans = (Spannable)Html.fromHtml(text);
            // Each link gets an extra span over the same text, whose drawing state turns the
            // underline off.
            for (URLSpan u: spans.getSpans(0, spans.length(), URLSpan.class)) {
                spans.setSpan(new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        super.updateDrawState(tp);
                        tp.setUnderlineText(false);
                    }
                }, spans.getSpanStart(u), spans.getSpanEnd(u), 0);
            }
            textView.setText(spans);
            // LinkMovementMethod makes the links respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinkTextColor(textGuiBase.root.getGuiActivity().getResources().getColor(R.color.hyperlink));
        } else {
            textView.setText(text);
        }

        textView.setTypeface(ResourceCache.getInstance().getFont(textGuiBase.textAttributes.isTextBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR));
        textView.setGravity(gravity);
        // The font size, in pixels, comes from the text attributes for the resolved text and the
        // textW by textH box.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textGuiBase.textAttributes.getSuitableTextSize(textView.getText().toString(), textGuiBase.textW, textGuiBase.textH));

        // For vertical text, textH becomes the view's width and textW its height, the side along
        // which VerticalTextView lays out the text.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(textGuiBase.orientation == GuiElement.Orientation.Vertical ? textGuiBase.textH : textGuiBase.textW, textGuiBase.orientation == GuiElement.Orientation.Vertical ? textGuiBase.textW : textGuiBase.textH);
        layoutParams.setMargins(textGuiBase.textX, textGuiBase.textY, 0, 0);

        // A colour of 0 keeps the default white set above. The same rule holds in updateGuiState.
        if (textGuiBase.textAttributes.textColor != 0) {
            textView.setTextColor(textGuiBase.textAttributes.textColor);
        }
        if (Debugger.scopeEnabled("guiinfo")) {
            textView.setBackgroundColor(0x55AA0000);
        }
        ((RelativeLayout)contentView).addView(textView, layoutParams);
    }

    @Override
    public void doFormattingForGuiState(GuiState guiState) {
        super.doFormattingForGuiState(guiState);
        // Only states that carry text are applied here, and the view is then raised above its
        // siblings.
        if (guiState.text != null) {
            updateGuiState(guiState);
            textView.bringToFront();
        }
    }

    @Override
    public void updateGuiState(GuiState state) {
        super.updateGuiState(state);
        // Returns early while textView is null. After that, text, colour and alignment apply only
        // when set, since null text and zero colour or alignment mean no change.
        if (textView == null)
            return;
        if (state.text != null) {
            setText(state.text);
        }
        if (state.textAttributes.textColor != 0) {
            // URL states use the hyperlink colour resource instead of their own colour.
            if (state.textAttributes.isUrl) {
                int color = Global.getContext().getResources().getColor(R.color.hyperlink);
                textView.setTextColor(color);
            } else {
                textView.setTextColor(state.textAttributes.textColor);
            }
        }
        if (state.textAttributes.textAlign != 0) {
            int gravity = toGravity(state.textAttributes.textAlign);
            // The container gets the same gravity as the text.
            textView.setGravity(gravity);
            ((RelativeLayout)contentView).setGravity(gravity);
        }
        // Every state resets the typeface from its bold flag, even a state without text.
        textView.setTypeface(ResourceCache.getInstance().getFont(state.textAttributes.isTextBold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR));
    }

    @Override
    public void setText(final String newText) {
        // The change is posted to the view's thread, so setText may be called from any thread. The
        // url element turns on autofit first so that its text shrinks to fit. Any Throwable,
        // whether from posting or from setting the text, is ignored.
        if (textView != null) {
            try {
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (textElement.matchId != null && textElement.matchId.equals("url")) {
                                AutofitHelper.create(textView);
                            }
                            textView.setText(newText);
                        } catch (Throwable th) {}
                    }
                });
            } catch (Throwable th) {}
        }
    }

    /**
     * Maps each TextAttributes alignment bit to its Gravity flag and ORs the results. For example,
     * ALIGN_LEFT | ALIGN_VCENTER gives LEFT | CENTER_VERTICAL, and 0 gives 0.
     */
    private static int toGravity(int textAlign) {
        int result = 0;
        if ((TextAttributes.ALIGN_LEFT & textAlign) != 0) {
            result |= Gravity.LEFT;
        }
        if ((TextAttributes.ALIGN_HCENTER & textAlign) != 0) {
            result |= Gravity.CENTER_HORIZONTAL;
        }
        if ((TextAttributes.ALIGN_RIGHT & textAlign) != 0) {
            result |= Gravity.RIGHT;
        }
        if ((TextAttributes.ALIGN_TOP & textAlign) != 0) {
            result |= Gravity.TOP;
        }
        if ((TextAttributes.ALIGN_VCENTER & textAlign) != 0) {
            result |= Gravity.CENTER_VERTICAL;
        }
        if ((TextAttributes.ALIGN_BOTTOM & textAlign) != 0) {
            result |= Gravity.BOTTOM;
        }
        return result;
    }

    /**
     * Text turned a quarter turn clockwise, so it reads from top to bottom.
     */
    static class VerticalTextView
            extends AppCompatTextView {
        public VerticalTextView(Context context) {
            super(context);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Laid out along the long side of the box, then turned back to the box's size
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
        @Override
        protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            // A new text is laid out on the short side first: measured again, it takes the long one
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            requestLayout();
        }
        @Override
        protected void onDraw(Canvas canvas) {
            // Draws the text layout directly, in the current text colour and drawable state,
            // instead of through the normal TextView drawing. Any Throwable while drawing is
            // ignored.
            try {
                TextPaint textPaint = getPaint();

                textPaint.setColor(getCurrentTextColor());
                textPaint.drawableState = getDrawableState();

                // save and restore keep the translation and rotation from affecting later drawing
                // on this canvas.
                canvas.save();
                // After a 90-degree rotation, successive lines extend toward negative x, so the
                // origin moves right by one line height to keep the first line inside the view.
                canvas.translate(textPaint.descent() - textPaint.ascent(), 0); // position correctly
                canvas.rotate(90); // rotate

                getLayout().draw(canvas);
                canvas.restore();
            } catch (Throwable t) {}
        }
    }
}
