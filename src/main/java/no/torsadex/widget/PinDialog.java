/*
 * Numeric PIN entry dialog with ten digit keys, delete, a show/hide toggle, cancel and OK. This
 * object is the click listener for every button, and onClick dispatches on the view id. Digits are
 * appended up to maxLength. After each edit, updateOkButton hides and disables OK while the text
 * is shorter than minLength. OK passes the text to the listener and then dismisses; cancel
 * dismisses without calling it. Masking uses PasswordCharSequence, which reports '*' at every
 * position but keeps the real length.
 */
package no.torsadex.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import no.torsadex.activities.BaseActivity;
import no.torsadex.smartly.R;

public class PinDialog implements View.OnClickListener {

	/**
	 * Index i holds the id of digit i; onClick depends on this order to turn a button into its
	 * character.
	 */
	private final int[] numpadIds={R.id.numpad_0, R.id.numpad_1, R.id.numpad_2, R.id.numpad_3, R.id.numpad_4, R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8, R.id.numpad_9};
	Dialog dialog;
	TextView pinField;
	boolean passwordHidden;
	AsteriskPasswordTransformationMethod asteriskTransformation;
	int minLength;
	int maxLength;
	OnPinEnteredListener listener;
	Button okButton;

	public interface OnPinEnteredListener {
		public void pinEntered(String pin);
	}

	public PinDialog(Context context, int minLength, int maxLength, String subTitle, OnPinEnteredListener listener) {

		View view = View.inflate(context, R.layout.layout_pin_panel, null);
		BaseActivity.overrideFonts(view);
		// A single instance is kept so the toggle can restore it after removing it.
		asteriskTransformation = new AsteriskPasswordTransformationMethod();
		pinField = (TextView) view.findViewById(R.id.pin_textfield);
        pinField.setTransformationMethod(asteriskTransformation);
		TextView subtitle = (TextView) view.findViewById(R.id.pin_subtitle);
		subtitle.setText(subTitle);
		Button[] buttons=new Button[10];
		for (int i=0;i<10;++i) {
			buttons[i]=(Button)view.findViewById(numpadIds[i]);
			buttons[i].setOnClickListener(this);
		}
		view.findViewById(R.id.numpad_hide_pwd).setOnClickListener(this);
		view.findViewById(R.id.numpad_del).setOnClickListener(this);
		view.findViewById(R.id.cancelButton).setOnClickListener(this);
		dialog = new Dialog(context, R.style.PinDialog);
        dialog.setContentView(view);
        this.minLength=minLength;
        this.maxLength=maxLength;
        this.listener=listener;
        okButton=(Button)view.findViewById(R.id.numpad_ok);
        okButton.setOnClickListener(this);
        // Must come after okButton is assigned. With an empty field, OK starts hidden whenever
        // minLength is above zero.
        updateOkButton();
	}

	@Override
	public void onClick(View v) {
		
		final char zero = '0';
		if (v.getId()==R.id.numpad_hide_pwd) {
			Button b=(Button)v;
			// While passwordHidden is true the transformation is removed, so the digits show as
			// typed.
			passwordHidden=!passwordHidden;
			b.setText(passwordHidden?R.string.hide_password:R.string.show_password);
            pinField.setTransformationMethod(passwordHidden?null:asteriskTransformation);
		}
		else if (v.getId()==R.id.numpad_del) {
			CharSequence seq = pinField.getText();
			// Delete on an empty field does nothing.
			if (seq!=null && seq.length()>0)
				pinField.setText(seq.subSequence(0, seq.length()-1));
			updateOkButton();
		}
		else if (v.getId()==R.id.numpad_ok) {
			if (listener!=null)
				listener.pinEntered(pinField.getText().toString());
			dismiss();
		}
		else if (v.getId()==R.id.cancelButton) {
			dismiss();
		}
		else {
			for (int i=0;i<numpadIds.length;++i) {
				int id=numpadIds[i];
				if (v.getId()==id) {
					// Converts the index to its digit, e.g. i=7 gives '0'+7 = '7'.
					char c=(char)(zero+i);
                    // Presses at maxLength are ignored, e.g. with maxLength 4, "1234" stays
                    // "1234".
                    if (pinField.getText().length() < maxLength)
					    pinField.setText(pinField.getText().toString()+c);
                    updateOkButton();
                    return;
				}
			}
		}
	}

	private void updateOkButton() {

		// E.g. with minLength 4, "123" gives needmore true, so OK is invisible and disabled.
		boolean needmore=pinField.getText().length()<minLength;
		okButton.setVisibility(needmore?View.INVISIBLE:View.VISIBLE);
		okButton.setEnabled(!needmore);
	}

	private class PasswordCharSequence implements CharSequence {

		private CharSequence source;
		
		public PasswordCharSequence(CharSequence source) {
			this.source = source;
		}
		
		@Override
		public int length() {
			return source.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return source.subSequence(start, end);
		}

		@Override
		public char charAt(int index) {
			// Every index maps to '*', while length() comes from the source, so four digits
			// display as four stars.
			return '*';
		}
	}
	
	private class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @NonNull
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }
    }

	public PinDialog show() {
		dialog.show();
		return this;
	}
	
	public boolean isShowing() {
		// The null check lets this be called without throwing.
		return dialog!=null && dialog.isShowing();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
}
