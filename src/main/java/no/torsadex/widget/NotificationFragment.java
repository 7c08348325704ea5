/*
 * DialogFragment that shows one message in a dialog window with no title and a transparent
 * background, placed by gravity (top-right unless setGravity is called). createNote stores the
 * message in the arguments bundle. onCreateView reads it into the layout's text view and keeps it
 * for getMessage. removePrevious removes any fragment tagged "notification" from the given manager
 * in its own transaction.
 */
package no.torsadex.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import no.torsadex.smartly.R;

public class NotificationFragment extends DialogFragment {
	
	/* VARIABLES */
	private static String notificationTag = "notification";
	private static String messageKey = "message";
    private String message;
    private int gravity = Gravity.TOP|Gravity.RIGHT;

    /**
     * Use this factory rather than the constructor: onCreateView reads getArguments() without a
     * null check.
     */
    public static NotificationFragment createNote(String message) {

    	NotificationFragment frag = new NotificationFragment();
    	Bundle args = new Bundle();
    	args.putString(messageKey, message);
    	frag.setArguments(args);
    	return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	super.onCreateView(inflater, container, savedInstanceState);
    	
        View view = inflater.inflate(R.layout.layout_connectionstatus, container, false);
		TextView messageView = (TextView) view.findViewById(R.id.ttv_connectionStatus);
		Bundle args = getArguments();
		// With no message key, the layout's own text stays and getMessage returns null.
		if (args.containsKey(messageKey)) {
			message = args.getString(messageKey);
			messageView.setText(message);
		}
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
    	super.onViewCreated(view, savedInstanceState);
    	// Window settings are applied here, after the view exists, so gravity is read at this
    	// point.
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	getDialog().getWindow().setGravity(gravity);
    	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void dismiss() {

        super.dismiss();
    }

    @Override
    public void onStart() {

        super.onStart();
    }
    
    /**
     * Only takes effect if called before onViewCreated, since gravity is applied only there.
     */
    public void setGravity(int gravity) {
    	this.gravity = gravity;
    }
    
    public void removePrevious(FragmentManager fm) {
    	
    	FragmentTransaction fts = fm.beginTransaction();
    	Fragment prev = fm.findFragmentByTag(notificationTag);
    	if(prev != null)
    		fts.remove(prev);
    	
    	// Commits even when nothing was found; commit() runs the removal asynchronously.
    	fts.commit();
    }
    
    public String getMessage() {
    	return message;
    }
}
