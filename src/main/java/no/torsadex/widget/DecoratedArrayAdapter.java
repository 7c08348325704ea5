/*
 * Adapter that draws each list item as a horizontal row holding the item's toString() text and a
 * square icon that shows a selected or unselected drawable. The constructor inflates the resource
 * once as a template, and every row copies its text colour, padding and text size. Rows implement
 * Checkable, so a list that tracks choices can call setChecked, which swaps the icon.
 */
package no.torsadex.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class DecoratedArrayAdapter<T> extends ArrayAdapter<T> {

	private int iconSize;
	private TextView templateView;

	public DecoratedArrayAdapter(Context context, int resource, List<T> objects, int iconSize) {
		super(context, resource, objects);
		this.iconSize=iconSize;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and never displayed; it only supplies style values. The cast
		// means the resource's root must be a TextView.
		templateView= (TextView)inflater.inflate(resource, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new row on every call and sets its text from item.toString(), so a null item
		// throws here.
		CheckableRow row=new CheckableRow(getContext());
		T item = getItem(position);
		row.setText(item.toString());
		return row;
	}

	class CheckableRow extends LinearLayout implements Checkable {
		private TextView textView;
		private ImageView iconView;
		private boolean checked;

		CheckableRow(Context context) {
			super(context);
			setBackgroundResource(R.drawable.list_background);
			textView = new TextView(context);
			textView.setTextColor(templateView.getCurrentTextColor());
			textView.setPadding(templateView.getPaddingLeft(), templateView.getPaddingTop(), templateView.getPaddingRight(),
					templateView.getPaddingBottom());
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// getTextSize() returns pixels, so the PX unit keeps the template's size; the default
			// sp unit would scale it a second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, templateView.getTextSize());
			textView.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.REGULAR));
			textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			iconView = new ImageView(getContext());
			iconView.setImageResource(R.drawable.selector_unselected);
			iconView.setAdjustViewBounds(true);
			// iconSize is taken in pixels for both width and height.
			iconView.setLayoutParams(new LayoutParams(iconSize, iconSize));
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setMinimumHeight(iconSize);
			iconView.setMaxHeight(iconSize);
			// Weight 1 lets the text fill the width the icon leaves free.
			addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			addView(iconView);
			setVerticalGravity(Gravity.CENTER_VERTICAL);
		}
		protected void setText(String s) {
			textView.setText(s);
		}
		@Override
		public boolean isChecked() {
			return checked;
		}
		@Override
		public void toggle() {
			checked = !checked;
		}
		@Override
		public void setChecked(boolean b) {
			checked=b;
			// Only this method changes the icon drawable; toggle() flips the flag alone.
			iconView.setImageResource(checked?R.drawable.selector_selected:R.drawable.selector_unselected);
		}
	}
}
