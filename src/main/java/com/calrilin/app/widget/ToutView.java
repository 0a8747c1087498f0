/*
 * Renders one Tout as a list row and turns taps on its controls into playback, sharing, owner
 * actions and profile navigation. The child views are looked up once in onFinishInflate, so
 * showModel must not run before inflation finishes. showModel stores the Tout in mModel and fills
 * the children from it. A single shared click listener reads mModel at tap time and branches on
 * which child was tapped, so a view that has been bound again always acts on its latest Tout. The
 * overflow menu leads either to a delete confirmation, which submits a delete request and drops
 * the cached Tout on success, or to the edit screen when the network is up.
 */
package com.calrilin.app.widget;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.phrase.Phrase;
import com.calrilin.R;
import com.calrilin.app.activity.ToutEditActivity;
import com.calrilin.app.activity.UserProfileActivity;
import com.calrilin.app.analytics.AnalyticsManager;
import com.calrilin.app.util.TimeUtil;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.core.widget.ListImageButton;
import com.calrilin.core.widget.WideScreenImage;
import com.calrilin.provider.model.Tout;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

public class ToutView extends FrameLayout {

    private static final String TAG = ToutView.class.getSimpleName();
    /**
     * Placeholder name for the Tout link inside the share_data_text pattern.
     */
    private static final String STRING_URL = "url";
    /**
     * The wildcard subtype lets any installed video player answer the view intent.
     */
    private static final String CONTENT_TYPE_VIDEO = "video/*";
    private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    /**
     * Used both as the placeholder in the share_tout_url pattern and as the extra key read by the
     * edit screen.
     */
    public static final String STRING_TOUT_ID = "tout_id";
    /**
     * Used both as a placeholder in the share text pattern and as an edit-screen extra key.
     */
    public static final String STRING_DESCRIPTION = "description";
    /**
     * Used both as the privacy value that marks a Tout as private in showModel and as the extra
     * key that carries the privacy value to the edit screen.
     */
    public static final String STRING_TEXT_PRIVATE = "private";
    /**
     * Extra keys for the edit screen; each is paired with a Tout getter in the overflow menu
     * handler.
     */
    public static final String STRING_CUSTOM_IMAGE_PROVIDED = "custom_image";
    public static final String STRING_POSTER_URL = "poster";
    public static final String STRING_THUMBNAIL_URL = "thumbnail";
    public static final String STRING_CATEGORIES = "iab_categories";

    private AsyncImageView mIvThumbnail;
    private TextView mTvUsername;
    private TextView mTvDescription;
    private TextView mTvStats;
    private TextView mTvTime;
    private WideScreenImage mPreviewTout;
    private TextView mPlaceHolderTextView;
    private ListImageButton mPlayButton;
    private ListImageButton mShareButton;
    private ListImageButton mOverflowMenuButton;
    private RelativeLayout mRootView;
    private TextView mTvRetout;
    private View mPrivateTout;

    /**
     * Last Tout passed to showModel, which may be null. ON_CLICK reads it when the tap happens,
     * not when the listener is set.
     */
    private Tout mModel;

    public ToutView(Context context) {
        this(context, null);
    }

    public ToutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain here with a null attribute set and a zero default style.
     */
    public ToutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // Each id must exist in the inflated layout. findViewById returns null for a missing id,
        // and the later calls on that field would throw.
        mIvThumbnail = (AsyncImageView) findViewById(R.id.iv_thumbnail);
        mTvUsername = (TextView) findViewById(R.id.tv_username);
        // Lets clickable spans inside the username text respond to touch.
        mTvUsername.setMovementMethod(LinkMovementMethod.getInstance());
        mRootView = (RelativeLayout) findViewById(R.id.tout_root_layout);
        mTvTime = (TextView) findViewById(R.id.tv_tout_time);
        mTvStats = (TextView) findViewById(R.id.tv_tout_stats);
        mTvDescription = (TextView) findViewById(R.id.tv_description);
        mPreviewTout = (WideScreenImage) findViewById(R.id.preview_tout);
        mPlayButton = (ListImageButton) findViewById(R.id.button_play);
        mShareButton = (ListImageButton) findViewById(R.id.button_share);
        mOverflowMenuButton = (ListImageButton) findViewById(R.id.button_menu_overflow);
        mTvRetout = (TextView) findViewById(R.id.tv_retout);
        mPrivateTout = findViewById(R.id.iv_private_tout);
        mPlaceHolderTextView = (TextView) findViewById(R.id.text_placeholder);
        super.onFinishInflate();
    }

    /**
     * mModel is assigned before the null check. A null Tout therefore disables all clicks while
     * the views keep their previous contents, and only an error is logged.
     */
    public void showModel(final Tout tout) {
        final Context context = getContext();
        mModel = tout;
        if (context != null && tout != null) {
            showProfileInfo(context, tout);
            final String toutUid = tout.getUid();
            mRootView.setTag(toutUid);

            // Views count
            final int viewsCount = tout.getTOUTViewsCount();
            // viewsCount both selects the plural form and fills the format argument. For example,
            // 1 picks the singular label. The number placed in front of the label comes from
            // ToutUtil.getViewableCount, not from the raw count.
            final String label = context.getResources().getQuantityString(
                    R.plurals.views_label, viewsCount, viewsCount);
            final String count = ToutUtil.getViewableCount(viewsCount);
            final String textViewsCount = count + " " + label;
            mTvStats.setText(textViewsCount);

            // The time since this was published
            try {
                final String publishedAt = tout.getToutPublishedAt();
                final long publishTime = TimeUtil
                        .from_yyyyMMddTHHmmssSSZ_ToMilliseconds(publishedAt);
                final String displayTime = TimeUtil.getDifferenceFromCurrent(getContext(),
                        publishTime);
                mTvTime.setVisibility(VISIBLE);
                mTvTime.setText(displayTime);
            } catch (NumberFormatException | ParseException e) {
                mTvTime.setVisibility(INVISIBLE);
            }

            // The description text
            final String toutDescription = tout.getTOUTText();
            mTvDescription.setText(toutDescription);

            final String imgUrl = tout.getPOSTERHttpUrl();

            // A dirty Tout gets the placeholder text instead of the poster. The poster URL is
            // fetched only when isDirty is false.
            final boolean toutIsTranscoded = !tout.isDirty();
            if (toutIsTranscoded) {
                mPreviewTout.setVisibility(VISIBLE);
                mPreviewTout.fetch(imgUrl, 0);
                mPlaceHolderTextView.setVisibility(INVISIBLE);
            } else {
                mPlaceHolderTextView.setVisibility(VISIBLE);
                mPreviewTout.setVisibility(INVISIBLE);
            }

            // Set the button click listeners
            mPlayButton.setOnClickListener(ON_CLICK);
            mShareButton.setOnClickListener(ON_CLICK);
            final String userId = tout.getUSERUid();
            final String currentUserId = SessionManager.getInstance().getUserId();
            // getUSERUid must be non-null here, or equals throws. A null current user id simply
            // counts as not owned. For a retout, the USER fields belong to the user who retouted,
            // so that user gets the menu.
            final boolean postedByMe = userId.equals(currentUserId);

            if (postedByMe) {
                mOverflowMenuButton.setVisibility(VISIBLE);
                mOverflowMenuButton.setOnClickListener(ON_CLICK);
            } else {
                mOverflowMenuButton.setVisibility(INVISIBLE);
            }

            final String toutPrivacy = tout.getPrivacy();
            // equalsIgnoreCase returns false for a null privacy value, so a Tout without a privacy
            // value shows no private marker. A value like "PRIVATE" does show it.
            final boolean privateT4Followers = STRING_TEXT_PRIVATE.equalsIgnoreCase(toutPrivacy);
            mPrivateTout.setVisibility(privateT4Followers ? VISIBLE : INVISIBLE);
        } else {
            Logger.e(TAG, "Unable to show the Tout!");
        }
    }

    /**
     * For a retout, the header line names the USER username as the person who retouted. The name,
     * avatar and profile link come from the Retout fields. An ordinary Tout uses the USER fields
     * and has no profile link.
     */
    private void showProfileInfo(Context context, Tout tout) {
        final boolean isRetout = tout.isRetout();
        final String userThumbnailUrl;
        if (isRetout) {
            final String retoutUsername = tout.getUSERUsername();
            mTvRetout.setText(String.format(context.getResources().getString(
                    R.string.tout_retouted_by_message, retoutUsername)));
            mTvRetout.setVisibility(VISIBLE);

            userThumbnailUrl = tout.getRetoutMediumHttpUrl();

            final String username = tout.getRetoutUsername();
            final String fullname = tout.getRetoutFullname();
            final SpannableString usernameText = ToutUtil.createMyUsernameTextTwoLines(context,
                    username, fullname, R.style.Tout_Style_Fullname);

            // ON_CLICK reads this tag back as the user id of the profile to open.
            mTvUsername.setTag(tout.getRetoutUserUid());
            mTvUsername.setText(usernameText);
            mTvUsername.setOnClickListener(ON_CLICK);
            mIvThumbnail.setTag(tout.getRetoutUserUid());
            mIvThumbnail.setOnClickListener(ON_CLICK);
        } else {
            mTvRetout.setVisibility(GONE);
            userThumbnailUrl = tout.getMEDIUMHttpUrl();
            final String username = tout.getUSERUsername();
            final String fullname = tout.getUSERFullname();
            final SpannableString usernameText = ToutUtil.createMyUsernameTextTwoLines(context,
                    username, fullname, R.style.Tout_Style_Fullname);

            mTvUsername.setText(usernameText);
            // Listeners are cleared because showModel can run again on the same view. Otherwise, a
            // view last bound to a retout would still open a profile for an ordinary Tout.
            mTvUsername.setOnClickListener(null);
            mIvThumbnail.setOnClickListener(null);
        }
        mIvThumbnail.fetch(userThumbnailUrl, R.drawable.user_icon_large);
    }

    /**
     * Single listener for every clickable child; it finds the source by comparing references
     * against the fields. It returns early when no Tout is bound or there is no context.
     */
    private final OnClickListener ON_CLICK = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Tout tout = mModel;
            if (tout == null) {
                return;
            }
            final Context context = getContext();
            if (context == null) {
                return;
            }

            final String toutUid = tout.getUid();

            if (v == mPlayButton) {
                final String videoUrlForPlayback = tout.getMP4HttpUrl();
                final String userUid;
                // Analytics credits the play to the user shown as the author in showProfileInfo:
                // the Retout user for a retout, the USER user otherwise.
                if (tout.isRetout()) {
                    userUid = tout.getRetoutUserUid();
                } else {
                    userUid = tout.getUSERUid();
                }

                AnalyticsManager.getInstance().toutPlayed(toutUid, userUid);

                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(videoUrlForPlayback), CONTENT_TYPE_VIDEO);
                context.startActivity(intent);

            } else if (v == mShareButton) {
                final String toutDescription = tout.getTOUTText();
                // The link is formatted first and then inserted into the share text. Phrase needs
                // every placeholder in a pattern to be filled and every key passed to put to
                // appear in the pattern, so these keys and the string resources must match.
                final CharSequence toutUrl = Phrase.from(context, R.string.share_tout_url)
                        .put(STRING_TOUT_ID, toutUid)
                        .format();
                final CharSequence shareText = Phrase.from(context, R.string.share_data_text)
                        .put(STRING_DESCRIPTION, toutDescription)
                        .put(STRING_URL, toutUrl)
                        .format();

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(CONTENT_TYPE_TEXT_PLAIN);
                intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                // Wrapping the intent in a chooser shows the app picker on every share, titled
                // with share_via.
                context.startActivity(Intent.createChooser(intent,
                        context.getString(R.string.share_via)));

            } else if (v == mOverflowMenuButton) {
                final Resources res = context.getResources();
                final CharSequence[] menuOptions;
                // The dialog callback dispatches on position, so delete must stay at index 0 and
                // edit at index 1. A retout offers only delete, which means index 1 can never
                // arrive for it.
                if (tout.isRetout()) {
                    menuOptions = new CharSequence[] {
                        res.getString(R.string.lbl_delete)
                    };
                } else {
                    menuOptions = new CharSequence[] {
                            res.getString(R.string.lbl_delete),
                            res.getString(R.string.lbl_edit_tout)
                    };
                }
                // The theme wrapper applies the menu dialog style to the builder's dialog.
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(context, R.style.Tout_Style_Menu_Dialog));
                dialogBuilder.setCancelable(true);

                dialogBuilder.setItems(menuOptions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) { //delete the tout

                            showDeleteDialog(context, toutUid);

                        } else if (item == 1) {
                            // Editing is blocked while offline, and the user gets a long toast
                            // instead.
                            if (isNetworkOnline()) {
                                final Intent intent = new Intent(getContext(), ToutEditActivity.class);
                                intent.putExtra(STRING_TOUT_ID, toutUid);
                                intent.putExtra(STRING_DESCRIPTION, tout.getTOUTText());
                                intent.putExtra(STRING_TEXT_PRIVATE, tout.getPrivacy());
                                intent.putExtra(STRING_CUSTOM_IMAGE_PROVIDED,
                                        tout.getCustomImageProvided() == 0 ? false : true);
                                intent.putExtra(STRING_POSTER_URL, tout.getPOSTERHttpUrl());
                                intent.putExtra(STRING_THUMBNAIL_URL,
                                        tout.getTHUMBNAILHttpUrl());
                                intent.putExtra(STRING_CATEGORIES, tout.getCategories());

                                // This enables the app to work with older phones
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    final Bundle bundle = ActivityOptions.makeCustomAnimation(
                                            context, R.anim.slide_in_from_right,
                                            R.anim.slide_out_from_left).toBundle();
                                    getContext().startActivity(intent, bundle);
                                } else {
                                    getContext().startActivity(intent);
                                }
                            } else {
                                Toast.makeText(getContext(),
                                        "Make sure you have network connectivity",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                final AlertDialog alert = dialogBuilder.create();
                alert.show();
            } else if (v == mTvUsername || v == mIvThumbnail) {
                // The tag and this listener are set together only in the retout branch of
                // showProfileInfo, so the tag holds the Retout user uid.
                final String userId = (String) v.getTag();
                final Intent intent = new Intent(ToutView.this.getContext(), UserProfileActivity.class);
                intent.putExtra("user_id", userId);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Confirming builds a delete request through the factory and submits it. On success, a bare
     * Tout carrying only the uid is enough to drop the cached entry. A failure is only logged.
     */
    private void showDeleteDialog(final Context context, final String toutId) {
        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(context,
                        R.style.Tout_Style_Menu_Dialog));
        dialogBuilder.setIcon(null);
        dialogBuilder.setTitle(R.string.tout_confirm_delete);
        dialogBuilder.setMessage(R.string.tout_confirm_delete_message);

        dialogBuilder.setPositiveButton(
                context.getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final ToutBaseRequest deleteRequest =
                                ToutBaseRequestFactory.getInstance().createToutDeleteRequest(
                                        new IToutBaseRequestCallback() {
                                            @Override
                                            public void onRequestSuccess(final ToutBaseRequest request) {
                                                Logger.e("TOUT_DELETED", "onRequestSuccess() for tout id: " + toutId);
                                                // If either checked exception is thrown here, its
                                                // stack trace is printed and nothing else happens.
                                                try {
                                                    final Tout tout = new Tout();
                                                    tout.setUid(toutId);
                                                    tout.dropCache(context.getContentResolver());
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                } catch (NoSuchAlgorithmException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onRequestFailed(final ToutBaseRequest request) {
                                                Logger.e("TOUT_DELETED", "onRequestFailed() for tout id: " + toutId);
                                            }
                                        }, toutId);
                        deleteRequest.submit();
                    }
                });
        dialogBuilder.setNegativeButton(
                context.getResources().getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    // No action is needed here, because a dialog button dismisses the dialog on
                    // its own.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });

        final AlertDialog deleteAlertDialog = dialogBuilder.create();
        deleteAlertDialog.show();
    }

    private boolean isNetworkOnline() {
        return ToutUtil.isNetworkOnline(getContext());
    }

}
