/*
 * Offers the user a choice between camera and gallery capture and reports the pick through a
 * Listener. getCaptureSelection always returns DIALOG, so selectCapture always opens a
 * single-choice AlertDialog. MyListAdapter builds the dialog's rows from sItems, and
 * MyOnClickListener maps the tapped row to SELECTION_CAMERA or SELECTION_GALLERY. A lazily created
 * instance holds the default SharedPreferences, which getCreateToutValueIndex checks before
 * mapping the selection to an index.
 */
package com.calrilin.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.ToutApplication;

/**
 * Returns the photo selection screen user has choosen on startup
 * by default
 */
public class CaptureSelectHelper {
    private static final String TAG = CaptureSelectHelper.class.getSimpleName();

	public interface Listener {
		public void onCaptureSelected(final int selection);
	}
	
	private static class Item {
	    public int name;
	    public int icon;

	    public Item(int _name, int _icon) {
	       name = _name;
	       icon = _icon;
	    }
	}

	private static CaptureSelectHelper sInstance;
	
	/**
	 * Row order matters: index 0 is camera and index 1 is gallery, matching the indices
	 * MyOnClickListener checks.
	 */
	private static final Item[] sItems = {
		new Item(R.string.action_camera, R.drawable.dialog_camera),
		new Item(R.string.action_gallery,R.drawable.dialog_gallery)
	};

	/**
	 * Selection codes passed to Listener.onCaptureSelected; they differ from the 0 to 2 indices
	 * that getCreateToutValueIndex returns.
	 */
	public static final int DIALOG 			 = 1;
	public static final int SELECTION_CAMERA = 2;
	public static final int SELECTION_GALLERY = 3;

    private final SharedPreferences mSharedPreferences;

    private CaptureSelectHelper(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Built on first call from ToutApplication's context, then the same instance is returned.
	 */
	public static CaptureSelectHelper getInstance() {
		if (sInstance == null) {
			sInstance = new CaptureSelectHelper(ToutApplication.getContext());
		}
		return sInstance;
	}

	public int getCaptureSelection() {
        // Always show the dialog
        return DIALOG;
	}
	
	public void selectCapture(Context context, Listener listener) {
		int which = getCaptureSelection();
		if (which == DIALOG) {
			startDialog(context, listener);
		} else if (which == SELECTION_CAMERA) {
			listener.onCaptureSelected(SELECTION_CAMERA);
		} else if (which == SELECTION_GALLERY) {
			listener.onCaptureSelected(SELECTION_GALLERY);
		}
	}
	
	/**
	 * Maps DIALOG, SELECTION_CAMERA and SELECTION_GALLERY to 0, 1 and 2; because
	 * getCaptureSelection returns DIALOG, the result is 0, as it also is when preferences are
	 * null.
	 */
	public int getCreateToutValueIndex () {
		int valueIndex = 0;
		if (mSharedPreferences != null) {
			int which = getCaptureSelection();
			if (which == DIALOG) {
				valueIndex = 0;	
			} else if (which == SELECTION_CAMERA) {
				valueIndex = 1;
			} else if (which == SELECTION_GALLERY) {
				valueIndex = 2;
			}
		}
		return valueIndex;
	}

    private void startDialog(Context context, Listener listener) {
	    ListAdapter adapter = new MyListAdapter(context);
	    MyOnClickListener onclick = new MyOnClickListener(listener);
        // Passing -1 leaves no row preselected, and a cancelled dialog never calls the listener.
        new AlertDialog.Builder(context)
            .setTitle(R.string.dialog_capture_title)
            .setSingleChoiceItems(adapter, -1, onclick)
            .setCancelable(true)
            .create()
            .show();
	}

	private class MyOnClickListener implements DialogInterface.OnClickListener {
        private Listener mListener;

        public MyOnClickListener (Listener listener) {
        	mListener = listener;
        }

		@Override
		public void onClick(DialogInterface dialog, int userSelectedIndex) {
			// Any index other than 0 or 1 leaves the dialog open with no callback.
			if (userSelectedIndex == 0) {
				mListener.onCaptureSelected(SELECTION_CAMERA);
				dialog.dismiss();
			} else if (userSelectedIndex == 1) {
				mListener.onCaptureSelected(SELECTION_GALLERY);
				dialog.dismiss();
			}
		}
	};
	
	private class MyListAdapter extends ArrayAdapter<Item> {
		public MyListAdapter (Context context) {
			// The base adapter inflates dialog_select and finds text1; getView then replaces
			// Item's toString text with its string resource.
			super(context, R.layout.dialog_select, android.R.id.text1, sItems);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setText(sItems[position].name);
				// Puts the item's icon left of the label at its intrinsic size.
				tv.setCompoundDrawablesWithIntrinsicBounds(sItems[position].icon, 0, 0, 0);
			}
			return v;
		}
	};
}
