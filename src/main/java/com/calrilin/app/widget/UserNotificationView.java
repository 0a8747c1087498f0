/*
 * Shows one inbox notification: the actor's avatar, a type-specific message that starts with the
 * actor's styled name, a relative timestamp and, when a Tout thumbnail exists, a playable preview.
 * bindModel marks an unread notification as read and writes it through the cache before filling
 * the views, so binding a row is what marks it read. Taps on the avatar or message open the
 * actor's profile, and the play button opens the video. The model is cleared when the view leaves
 * the window, so taps do nothing until the next bind.
 */
package com.calrilin.app.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.activity.UserProfileActivity;
import com.calrilin.app.util.TimeUtil;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.provider.model.UserNotification;

import java.util.Locale;

public class UserNotificationView extends RelativeLayout {

    /**
     * Values compared against UserNotification.getType() in getTypeMessage; "following" stands for
     * a follow notification.
     */
    private static final String KEY_REPLY = "reply";
    private static final String KEY_RETOUT = "retout";
    private static final String KEY_LIKE = "like";
    private static final String KEY_FOLLOW = "following";
    private static final String KEY_MENTION = "mention";

    private UserNotification mModel;
    private AsyncImageView mProfileImageView;
    private AsyncImageView mVideoThumbnail;
    private TextView mDescriptionText;
    private TextView mDescriptionTextTag;
    private View mButtonPlay;

    public UserNotificationView(final Context context) {
        this(context, null);
    }

    public UserNotificationView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserNotificationView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        mProfileImageView = (AsyncImageView) findViewById(R.id.iv_user_profile_image);
        mVideoThumbnail = (AsyncImageView) findViewById(R.id.iv_video_thumbnail);
        mDescriptionText = (TextView) findViewById(R.id.tv_description_text);
        mDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());
        mDescriptionTextTag = (TextView) findViewById(R.id.tv_description_tag_text);
        mButtonPlay = findViewById(R.id.button_play);

        // The message listener is set once here. The avatar and play listeners are set on each
        // bind.
        mDescriptionText.setOnClickListener(ON_CLICK);

        super.onFinishInflate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // With mModel cleared, ON_CLICK ignores taps until bindModel runs again.
        mModel = null;
        super.onDetachedFromWindow();
    }

    /**
     * model must be non-null, because isRead is called on it. A notification that is already read
     * is not written again, and an unread one is left unread when there is no context.
     */
    public void bindModel(final UserNotification model) {
        mModel = model;
        if (!model.isRead()) {
            final Context context = getContext();
            if (context != null) {
                model.setIsDirty(true);
                model.setIsRead(true);
                if (!model.syncCache(context.getContentResolver())) {
                }
            }
        }
        mProfileImageView.fetch(model.getProfileImageUrl(), R.drawable.user_icon_large);
        mProfileImageView.setOnClickListener(ON_CLICK);
        final String thumbnailUrl = model.getToutThumbnailUrl();
        final int toutVisibility;
        // TextUtils.isEmpty treats both null and "" as no thumbnail. GONE then removes the
        // preview's space, and the play listener is cleared.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            toutVisibility = VISIBLE;
            mVideoThumbnail.fetch(thumbnailUrl, 0);
            mButtonPlay.setOnClickListener(ON_CLICK);
        } else {
            toutVisibility = GONE;
            mButtonPlay.setOnClickListener(null);
        }
        mVideoThumbnail.setVisibility(toutVisibility);
        mButtonPlay.setVisibility(toutVisibility);

        final String descriptionText = getTypeMessage(getContext(), model.getUsername(), model.getType());
        final TextAppearanceSpan textSpanUsername = new TextAppearanceSpan(getContext(),
                R.style.Tout_Style_Profile_Fullname);
        final SpannableString spannableString = new SpannableString(descriptionText);
        // The style covers the first username-length characters. This only matches the name
        // because every message is expected to start with the username, as the fallback format
        // does.
        spannableString.setSpan(textSpanUsername, 0, model.getUsername().length(), 0);
        mDescriptionText.setText(spannableString);
        final String descriptionTagText = TimeUtil.getDifferenceFromCurrent(getContext(),
                model.getCreatedAt());
        mDescriptionTextTag.setText(descriptionTagText);
    }

    /**
     * Maps the type key to a format resource that takes the username as its argument. Locale.US
     * keeps the formatting the same on any device locale. The constant.equals(type) form is
     * null-safe. An unknown type such as "share" yields "username share", and a null type yields
     * "username null".
     */
    private String getTypeMessage(final Context context, final String username, final String type) {
        if (KEY_MENTION.equals(type)) {
            return String.format(Locale.US,
                    context.getString(R.string.notification_inbox_mention), username);
        } else if (KEY_FOLLOW.equals(type)) {
            return String.format(Locale.US,
                    context.getString(R.string.notification_inbox_follow), username);
        } else if (KEY_LIKE.equals(type)) {
            return String.format(Locale.US,
                    context.getString(R.string.notification_inbox_like), username);
        } else if (KEY_REPLY.equals(type)) {
            return String.format(Locale.US,
                    context.getString(R.string.notification_inbox_reply), username);
        } else if (KEY_RETOUT.equals(type)) {
            return String.format(Locale.US,
                    context.getString(R.string.notification_inbox_retout), username);
        } else {
            return username + " " + type;
        }
    }

    private final OnClickListener ON_CLICK = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final UserNotification model = mModel;
            if (model == null) {
                return;
            }
            final Context context = getContext();
            if (context == null) {
                return;
            }
            // Both the avatar and the message open the actor's profile, identified by getUserUid.
            if (v == mProfileImageView || v == mDescriptionText) {
                final Intent intent = new Intent(getContext(), UserProfileActivity.class);
                intent.putExtra("user_id", model.getUserUid());
                context.startActivity(intent);
            } else if (v == mButtonPlay) {
                final String videoUrlForPlayback = model.getToutVideoUrl();

                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(videoUrlForPlayback), "video/*");
                getContext().startActivity(intent);
            }
        }
    };
}
