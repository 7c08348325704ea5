package no.torsadex.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import no.torsadex.smartly.R;

/**
 * This is a collection of static convenience methods for creating special purpose dialog fields.  
 */
public class DialogBoxFactory {

	/**
	 * Creates a simple Ok-dialog with the given title and message. And an OK-button. 
	 * If you need to intercept the event when this button is pushed, use the appropriate setButton methods.
	 * @param context 
	 * @param title The required title of the dialog.
	 * @param message The message if any.
	 * @return You may call one of the AlertDialog: show(), setButton(), etc methods.
	 */
	public static AlertDialog okDialog(Context context, String title, String message) {
		// The null listener means OK only closes the dialog. The cast picks the listener overload
		// of setPositiveButton.
		return new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.OK, (DialogInterface.OnClickListener)null)
		.create();
	}

	/**
	 * @return You may call one of the AlertDialog: show(), setButton(), etc methods.
	 */
	public static AlertDialog okDialog(Context context, int title, int message) {
		// Same as above, but title and message are string resource ids.
		return new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.OK, (DialogInterface.OnClickListener)null)
		.create();
	}

	/**
	 * Returned without being shown. A ProgressDialog with the default style shows an indeterminate
	 * spinner.
	 */
	public static ProgressDialog spinDialog(Context context, String title, String message) {
		ProgressDialog ret = new ProgressDialog(context);
		ret.setTitle(title);
		ret.setMessage(message);
		return ret;
	}

	/**
	 * Horizontal bar running from 0 to max. The caller updates the progress and shows the dialog.
	 */
	public static ProgressDialog progressBar(Context context, String title, String message, int max) {
		ProgressDialog ret = new ProgressDialog(context);
		ret.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		ret.setProgress(0);
		ret.setMax(max);
		ret.setTitle(title);
		ret.setMessage(message);
		return ret;
	}
}
