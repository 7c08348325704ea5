/*
 * Wraps an AlertDialog whose content is replaced by a custom layout with a title, a message and a
 * bar of up to two buttons. The dialog is already shown by the constructor, so the setters change
 * a visible dialog. A null title or message hides its view. The bar and both buttons start hidden
 * until setButton reveals them. By default positive dismisses and negative cancels.
 */
package no.torsadex.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.torsadex.activities.BaseActivity;
import no.torsadex.smartly.R;

// Dialog which can be modified live (make sure you call execution code _after_ modifying dialog!)
public class StyledDialog {
	
    private TextView titleView, messageView;
    private LinearLayout buttonBar;
    /**
     * Indexed by BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private final Button[] buttons = new Button[2];
    public static final int BUTTON_POSITIVE = 0;
    public static final int BUTTON_NEGATIVE = 1;
    private AlertDialog dialog;

	public StyledDialog(Context context, LayoutInflater inflater, String title, String message) {
		
        View dialogContent = inflater.inflate(R.layout.dialog, null);
		BaseActivity.overrideFonts(dialogContent);

        // The builder creates and shows the dialog before setContentView, so the inflated layout
        // replaces the AlertDialog's standard content.
        dialog = new AlertDialog.Builder(context, R.style.SmartlyDialog)
                .show();

        dialog.setContentView(dialogContent);
        // Touches outside the window do not close it.
        dialog.setCanceledOnTouchOutside(false);
		
		titleView = (TextView)dialogContent.findViewById(R.id.dialog_title);
		if (title != null) {
			titleView.setText(title);
		} else 
			titleView.setVisibility(View.GONE);
		
		messageView = (TextView)dialogContent.findViewById(R.id.dialog_text);
		if (message != null)
			messageView.setText(message);
		else
			messageView.setVisibility(View.GONE);
		
		buttonBar = (LinearLayout)dialogContent.findViewById(R.id.button_bar);
		buttonBar.setVisibility(View.GONE);

		buttons[BUTTON_POSITIVE] = (Button)dialogContent.findViewById(R.id.btn_ok);
		// Dismiss does not fire the OnCancelListener; the negative button's cancel() does.
		buttons[BUTTON_POSITIVE].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttons[BUTTON_POSITIVE].setVisibility(View.GONE);
		
		buttons[BUTTON_NEGATIVE] = (Button)dialogContent.findViewById(R.id.btn_cancel);
		buttons[BUTTON_NEGATIVE].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		buttons[BUTTON_NEGATIVE].setVisibility(View.GONE);
	}

	public Dialog getDialog() {
		return dialog;
	}
	
	public void setTitle(String title) {
		dialog.setTitle(title);
	}

	public void setMessage(String message) {
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}

    /**
     * Indexes outside 0..1 are ignored silently. A non-null handler replaces the default dismiss
     * or cancel listener, so it must close the dialog itself if needed. A null title keeps the
     * layout's text.
     */
    public void setButton(int idx, String title, View.OnClickListener handler) {
        if (idx >= 0 && idx <= (buttons.length - 1)) {
            buttonBar.setVisibility(View.VISIBLE);
            buttons[idx].setVisibility(View.VISIBLE);

            if (title != null)
                buttons[idx].setText(title);

            if (handler != null)
                buttons[idx].setOnClickListener(handler);
        }
    }

    /**
     * The constructor has already shown the dialog; this re-shows it, e.g. after dismiss().
     */
    public Dialog show() {
		dialog.show();
		return dialog;
	}
	
	public void dismiss() {
		dialog.dismiss();
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}
}
