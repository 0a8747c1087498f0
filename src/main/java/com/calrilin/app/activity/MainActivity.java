/*
 * On creation, queries the VisualSegment table for rows that are not deleted and whose tout_uid is
 * still 'unknown'; if at least one exists, a non-cancelable ResumeCompositionDialog is shown. A
 * positive answer opens CompositionActivity. A negative answer deletes all segments asynchronously
 * and posts a RemoveTextoverlayEvent on the default EventBus. onStart adds the user profile
 * fragment only on a fresh launch, using the bundle saved in onCreate to tell a fresh launch from
 * a restore.
 */
package com.calrilin.app.activity;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;

import com.calrilin.app.bus.RemoveTextoverlayEvent;
import com.calrilin.app.dialog.LogoutConfirmation;
import com.calrilin.app.dialog.ResumeCompositionDialog;
import com.calrilin.app.fragment.UserProfileFragment;
import com.calrilin.composition.activity.CompositionActivity;
import com.calrilin.core.activity.TopLevelBaseActivity;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.VisualSegmentManager;

import de.greenrobot.event.EventBus;

public class MainActivity extends TopLevelBaseActivity implements ResumeCompositionDialog.ListenerActivity,LogoutConfirmation.ListenerActivity
{
    /**
     * Created with the activity and placed by onStart at most once per fresh launch.
     */
    private UserProfileFragment mUserProfileFragment = new UserProfileFragment();
	/**
	 * Only whether a first row exists is used; the column values are never read.
	 */
	private static final String[] PROJECTION = new String[]{
			"_id",
			"delete_state",
			"tout_uid"
	};

    /**
     * Null on a fresh launch; non-null when the activity is recreated, and then onStart does not
     * add a fragment.
     */
    private Bundle mSavedInstanceState = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;

        // Matches live segments still tagged 'unknown'; SelectThumbnailActivity builds its segment
        // list from the same selection.
        Cursor cursor = getContentResolver().query(ToutContentProvider.getTableUri("VisualSegment"),PROJECTION,"delete_state=0"
                         + " AND "+ "tout_uid" +"= 'unknown'",null,null);
        if (cursor != null){
            if (cursor.moveToFirst()){
                DialogFragment df= ResumeCompositionDialog.newInstance();

                // Not cancelable, so the dialog closes only through one of the two click callbacks
                // below.
                df.setCancelable(false);
                df.show(getFragmentManager(), ResumeCompositionDialog.TAG);
            }
            cursor.close();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

            // All three must hold: a sync account exists, nothing is being restored, and no
            // fragment is showing yet.
            if (getToutApplication().getSessionManager().isSyncAccountSet() && (mSavedInstanceState == null) && (getCurrentFragment() == null))
            {
                switchFragment(mUserProfileFragment, false, true);
            }
    }

    @Override
    public void onActivityRunning() {

    }

	@Override
	public void onActivityPausing() {
	}

    @Override
    public void onDialogPositiveClick(ResumeCompositionDialog resumeCompositionDialog) {
        CompositionActivity.startActivity(MainActivity.this);
    }

    @Override
    public void onDialogNegativeClick(ResumeCompositionDialog resumeCompositionDialog) {
        // Removing the matching segments means the dialog no longer appears on the next create;
        // the posted event goes to any EventBus subscriber for text overlays.
        VisualSegmentManager.deleteAllAsync(getContentResolver(),true);
        EventBus.getDefault().post(new RemoveTextoverlayEvent());

    }
}
