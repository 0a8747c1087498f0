/*
 * Stand-in for the phone's gallery: answers ACTION_PICK and ACTION_GET_CONTENT for video/*. It
 * lists the MediaStore's videos, newest first, and returns the content URI of the one tapped.
 */
package phone;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class GalleryActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor videos = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA }, null, null,
				MediaStore.Video.Media.DATE_TAKEN + " DESC");
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, videos,
				new String[] { MediaStore.Video.Media.DATA }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(ListView list, View item, int position, long id) {
		setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)));
		finish();
	}
}
