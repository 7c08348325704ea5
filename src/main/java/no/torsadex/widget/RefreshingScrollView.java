/*
 * ScrollView that asks an attached date/time view to update its control before each of its own
 * draws, so that control refreshes whenever the scroll view redraws.
 */
package no.torsadex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ScrollView;

import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiDateTimeView;

public class RefreshingScrollView extends ScrollView {

	
	GuiBaseView guiView;

	public RefreshingScrollView(Context context) {
		super(context);
	}

	public RefreshingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshingScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDateTimeView(GuiDateTimeView guiView) {
		this.guiView=guiView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no view attached, it draws as a plain ScrollView.
		if (guiView!=null)
			guiView.updateGuiControl();
		super.onDraw(canvas);
	}
}
