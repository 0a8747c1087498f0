/*
 * Lets the user pick a thumbnail for one tout from eight slots, building on the slider, image
 * views and save flow of BaseThumbnailActivity. onCreate reads the tout id and the current image
 * from the intent. A background task then submits a get-tout request, and its callback samples
 * eight thumbnail keys into sampledThumbnails. It also fills toutThumbnailArray and
 * toutPosterArray slot by slot, with slot 0 holding the current image. The save button either
 * starts an upload or returns the chosen key index and URL to the caller, and mLoading blocks save
 * and back while a request or submit is running.
 */
package com.calrilin.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.calrilin.R;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EditThumbnailActivity extends BaseThumbnailActivity implements IToutBaseRequestCallback, View.OnClickListener {

	/**
	 * Id of the tout whose thumbnails are fetched, read from the "tout_id" extra; it stays null
	 * when the intent has no extras.
	 */
	protected String toutId;
	/**
	 * Together with initialPoster, the URLs of the tout's current thumbnail and poster, used for
	 * slot 0 when no custom image was passed in.
	 */
	private String initialThumbnail;
	private ToutBaseRequest getToutRequest;
	/**
	 * Maps a slot index to the thumbnail key chosen for it. handleResponseFromTout replaces the
	 * array, and each key string is also parsed as a number, both to look up URLs and to report
	 * the choice back.
	 */
	private String[] sampledThumbnails = new String[8];
	private String initialPoster;
	/**
	 * Slot index to thumbnail URL, filled in step with toutPosterArray so the same index names
	 * both images of one slot.
	 */
	protected final ArrayList<String> toutThumbnailArray = new ArrayList<String>(8);
	protected final ArrayList<String> toutPosterArray = new ArrayList<String>(8);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle mInstanceOfBundle = getIntent().getExtras();
		if (mInstanceOfBundle != null) {
			toutId = mInstanceOfBundle.getString("tout_id");
			customImageProvided = mInstanceOfBundle.getBoolean("custom_image", false);
			// With a custom image, its URLs go to the base-class custom fields; otherwise the
			// saved key index is restored so the matching slot can be reselected once the
			// thumbnails load.
			if (customImageProvided) {
				customThumbnailUrl = mInstanceOfBundle.getString("thumbnail");
				customPosterUrl = mInstanceOfBundle.getString("poster");
			} else {
				initialThumbnail = mInstanceOfBundle.getString("thumbnail");
				initialPoster = mInstanceOfBundle.getString("poster");
				currentlySelectedThumbnailPosition = mInstanceOfBundle.getInt("tout_thumbnail_position");
			}
		}
		startThumbnailGeneration();
		// Cleared after generation starts, so saving starts no upload unless the flag is set again
		// later.
		isUploadRequired = false;

		// Records an analytics event tagged with the signed-in user id.
		Answers.getInstance().logCustom(
				new CustomEvent("edit_thumbnail").putCustomAttribute("username", SessionManager.getInstance().getUserId()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.thumbnail_save) {
			if (!mLoading) {
				if (isUploadRequired) {
					new SaveImageToDiskAndUploadToS3().execute();
				} else {
					// A custom image that is still selected in slot 0 needs no change, so the
					// screen closes without setting a result.
					// A stored key index that never mapped to one of the eight slots also closes it.
					if ((customImageProvided && currentlySelectedThumbnailPosition == 0) || currentlySelectedThumbnailPosition >= 8) {
						finishTheActivity();
					} else {
						// -1 means no slot is selected, and the save then does nothing.
						if (currentlySelectedThumbnailPosition != -1) {

							// With a custom image, a slot that failed to load means the custom
							// picture stays, so nothing is returned.
							if ((customImageProvided && imageViewList.get(currentlySelectedThumbnailPosition).errorLoading)) {
								finishTheActivity();
							} else {
								// A slot whose image failed to load falls back to slot 0, the
								// current image.
								if (imageViewList.get(currentlySelectedThumbnailPosition).errorLoading) {
									currentlySelectedThumbnailPosition = 0;
								}
								mSubmitScreen.setVisibility(View.VISIBLE);
								mLoading = true;
								// Only a slot with a sampled key reports back. That key, parsed as
								// a number, goes out as "tout_thumbnail_position", the same extra
								// onCreate reads, together with the slot's thumbnail URL.
								if (sampledThumbnails[currentlySelectedThumbnailPosition] != null) {
									Intent data = new Intent();
									data.putExtra("tout_thumbnail_position", Integer.parseInt(sampledThumbnails[currentlySelectedThumbnailPosition]));
									data.putExtra(URL, toutThumbnailArray.get(currentlySelectedThumbnailPosition));
									setResult(RESULT_OK, data);
								}
								finishTheActivity();
							}
						}
					}

				}
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Always clears and rebuilds the image views; offline, the slider is locked and the failure
	 * state is shown without sending a request.
	 */
	private void startThumbnailGeneration() {
		clearImagesViews();
		initThumbNails();
		if (isNetworkOnline()) {
			setDisplayTextIsNotVisible();
			loadThumbnailsFromWeb();
		} else {
			mSliderLayout.setClickable(false);
			showCaseOfNotBeingAbleToShowThumbnails();
		}
	}

	private void loadThumbnailsFromWeb() {
		// Submits the request on a background thread; the result arrives through onRequestSuccess
		// or onRequestFailed.
		new ReadThumbnailUrls().execute();
	}

	@Override
	public void onRequestSuccess(ToutBaseRequest toutBaseRequest) {
		// Only the get-tout request is parsed. Any other request finishing here still hides the
		// submit screen and clears mLoading below.
		if (toutBaseRequest == getToutRequest) {
			// Both being null counts as a match and is shown as a connection error.
			if (toutBaseRequest != null) {
				handleResponseFromTout(toutBaseRequest.getResult());
			} else {
				Toast.makeText(this, getResources().getString(R.string.cannot_connect_to_tout), Toast.LENGTH_LONG).show();
			}
		}

		mSubmitScreen.setVisibility(View.INVISIBLE);
		mLoading = false;
	}

	@Override
	public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
		Logger.v(TAG, "Failure is being returned for the ToutBaseRequest" + toutBaseRequest.getResult());
		Toast.makeText(this, getResources().getString(R.string.cannot_connect_to_tout), Toast.LENGTH_LONG).show();
		if (mSubmitScreen.getVisibility() == View.VISIBLE) {
			mSubmitScreen.setVisibility(View.INVISIBLE);
		}
		mLoading = false;
		// The failure state is shown only when the thumbnail fetch itself failed.
		if (toutBaseRequest == getToutRequest) {
			showCaseOfNotBeingAbleToShowThumbnails();
		}
	}

	private void handleResponseFromTout(Object result) {
		JSONResponse thumbnailUrlParsedResponse = (JSONResponse) result;

		Logger.v(TAG, "The response of the ToutBaseRequest is " + thumbnailUrlParsedResponse);
		try {
			// The "tout" value must hold a thumbnails object and a posters object mapping keys to
			// URLs; a missing one throws JSONException, handled below.
			JSONObject tout = new JSONObject(thumbnailUrlParsedResponse.getValue("tout"));

			JSONObject thumbnail = tout.getJSONObject("thumbnails");
			JSONObject posters = tout.getJSONObject("posters");
			// Nulled so getSampledArray allocates a fresh eight-slot array.
			sampledThumbnails = null;
			if (thumbnail != null && posters != null) {
				sampledThumbnails = getSampledArray(thumbnail);
				if (sampledThumbnails.length == 8) {
					ArrayList<String> thumbnailStrings = new ArrayList<String>();
					ArrayList<String> posterStrings = new ArrayList<String>();
					Iterator<String> itrThumbnails = thumbnail.keys();
					Iterator<String> itrPosters = posters.keys();
					while (itrThumbnails.hasNext()) {
						String key = (String) itrThumbnails.next();
						thumbnailStrings.add(key);
					}
					while (itrPosters.hasNext()) {
						String key = (String) itrPosters.next();
						posterStrings.add(key);
					}
					// Each sampled key is read as a number that indexes the key lists in iteration
					// order, and the same index picks the poster. Example: sampled key "3" takes
					// the fourth thumbnail key and the fourth poster key. A non-numeric key ends
					// in the NumberFormatException branch.
					for (int i = 0; i < 8; i++) {
						toutThumbnailArray.add((String) thumbnail.get(thumbnailStrings.get(Integer
								.parseInt(sampledThumbnails[i]))));
						toutPosterArray.add((String) posters.get(posterStrings.get(Integer.parseInt(sampledThumbnails[i]))));
					}
					// Slot 0 is overwritten with the image the tout already has, so the first slot
					// shows the current picture.
					if (customImageProvided) {
						toutThumbnailArray.set(0, customThumbnailUrl);
						toutPosterArray.set(0, customPosterUrl);
					} else {
						toutThumbnailArray.set(0, initialThumbnail);
						toutPosterArray.set(0, initialPoster);
					}
					loadToutThumbnails();
				} else {
					showCaseOfNotBeingAbleToShowThumbnails();
				}
			} else {
				showCaseOfNotBeingAbleToShowThumbnails();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showCaseOfNotBeingAbleToShowThumbnails();
		} catch (NumberFormatException ne) {
			Logger.e(TAG,
					"The json returned by the response has bad indices,  The expected input is numbers, found something else");
			ne.printStackTrace();
			showCaseOfNotBeingAbleToShowThumbnails();
		}

	}

	private void loadToutThumbnails() {
		mDisplayText.setVisibility(View.GONE);

		// Each slot's view fetches its own URL and also receives slot 0's URL.
		if (imageViewList.size() >= 8 && toutThumbnailArray.size() >= 8) {
			for (int i = 0; i < 8; i++) {
				imageViewList.get(i).fetch(toutThumbnailArray.get(i), true, toutThumbnailArray.get(0));
			}
		}
		// A restored key index is mapped back to its slot before the slider moves; with none, slot
		// 0 is selected.
		if (currentlySelectedThumbnailPosition != -1) {
			setSliderToRequiredPosition(getPos(currentlySelectedThumbnailPosition));
		} else {
			setSelectedStateForPosition(0);
		}
	}

	/**
	 * Linear search for the first slot whose sampled key equals the given number, returning 0 when
	 * none matches. Example: with sampled keys "2", "5", … the number 5 gives slot 1. With
	 * repeated keys the first occurrence wins.
	 */
	private int getPos(int previouslySelectedPosition) {
		for (int i = 0; i < sampledThumbnails.length; i++) {
			if (previouslySelectedPosition == Integer.parseInt(sampledThumbnails[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Collects the key names in iteration order and fits them to eight slots. Eight keys are
	 * copied as they are, and more than eight are narrowed by
	 * ToutUtil.pickEightIndexesFromMultiple.
	 */
	private String[] getSampledArray(JSONObject thumbnails) {
		int i;
		if (sampledThumbnails == null) {
			sampledThumbnails = new String[8];
		}
		Iterator<String> thumbnailItr = thumbnails.keys();
		String[] actualThumbnailArray = new String[thumbnails.length()];
		int count = 0;
		Logger.v(TAG, "The size of the thumbnails is " + thumbnails.length());
		while (thumbnailItr.hasNext()) {
			actualThumbnailArray[count] = thumbnailItr.next();
			count++;
		}
		int size = actualThumbnailArray.length;
		if (size == 8) {
			System.arraycopy(actualThumbnailArray, 0, sampledThumbnails, 0, actualThumbnailArray.length);
		} else if (size > 0 && size < 8) {
			// Fewer keys than slots: repeat them cyclically
			int j;
			// Example: keys a, b, c fill the slots as a, b, c, a, b, c, a, b.
			for (i = 0, j = 0; i < 8; i++, j++) {
				if (j == size) {
					j = 0;
				}
				sampledThumbnails[i] = actualThumbnailArray[j];
			}
		} else if (size > 8) {
			sampledThumbnails = ToutUtil.pickEightIndexesFromMultiple(actualThumbnailArray);
		} else if (size == 0) {
			showCaseOfNotBeingAbleToShowThumbnails();
		}
		return sampledThumbnails;
	}

	private void clearMemory() {
		clearImagesViews();
	}

	/**
	 * Empties the shared image view list so the next initThumbNails starts from nothing; a null
	 * list is skipped.
	 */
	private void clearImagesViews() {
		if (imageViewList != null) {
			int size = imageViewList.size();
			for (int i = 0; i < size; i++) {
				imageViewList.clear();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a request or submit is running.
		if (!mLoading) {
			clearMemory();
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's home button acts like back, and the item still counts as handled
			// while loading.
			if (!mLoading) {
				clearMemory();
				super.onBackPressed();
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void setSelectedStateForPosition(int position) {
		// Ignored until the URLs have loaded, since both arrays are empty before then; it shows
		// the slot's poster in the large view and its thumbnail in the slider.
		if (position < toutThumbnailArray.size()) {
			mThumbnail.fetch(toutPosterArray.get(position));
			slider.fetch(toutThumbnailArray.get(position));
			// A slot whose image failed to load takes the custom URLs instead, so a later save
			// picks up the custom image.
			if (imageViewList.get(position).errorLoading) {
				toutThumbnailArray.set(position, customThumbnailUrl);
				toutPosterArray.set(position, customPosterUrl);
			}
			// From here on, the field holds a slot index rather than the key index restored in
			// onCreate.
			currentlySelectedThumbnailPosition = position;
		}
	}

	/**
	 * Creates and submits the request off the main thread; getToutRequest is assigned here, before
	 * any callback compares against it.
	 */
	private class ReadThumbnailUrls extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			getToutRequest = ToutBaseRequestFactory.getInstance().createGetToutRequest(EditThumbnailActivity.this, toutId);
			getToutRequest.submit();
			return null;
		}
	}
}
