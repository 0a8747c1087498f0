/*
 * Sync adapter that, for accounts of one type, fetches an auth token and then runs one of four
 * server-to-local syncs chosen by the KEY_SYNC_TARGET extra. onPerformSync records the requested
 * action in mAction under a lock and creates an OnTokenAcquired callback that copies it. When
 * AccountManager delivers the token, the callback initialises the shared ToutSession with it and
 * dispatches the action. Each sync submits an API request whose callback does the merge into the
 * content provider.
 */
package com.calrilin.provider.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.calrilin.toutapiclient.ToutSession;
import com.calrilin.toutapiclient.client.request.PaginatedRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.io.IOException;

@SuppressWarnings("unused")
public class ToutSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Extra key carrying one of the ACTION_ codes; SyncManager puts these codes into its sync
     * request bundles.
     */
    public static final String KEY_SYNC_TARGET = "sync_target";
    public static final int ACTION_ALL = 0;
    public static final int ACTION_ME = 1;
    public static final int ACTION_ME_TOUTS = 2;
    public static final int ACTION_NOTIFICATIONS = 3;

    private AccountManager mAccountManager = null;
    /**
     * Last requested action. An extras bundle without KEY_SYNC_TARGET leaves it unchanged, so such
     * a sync repeats the previous target, which is ACTION_ALL on a fresh adapter.
     */
    private int mAction = ACTION_ALL;

    public ToutSyncAdapter(Context context, boolean autoInitialize,
            boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mAccountManager = AccountManager.get(context);
    }

    public ToutSyncAdapter(Context context, boolean autoInitialize) {
        // Parallel syncs are allowed by default.
        this(context, autoInitialize, true);
    }

    private void performAction(int action) {
        // Any code other than 1, 2 or 3, including ACTION_ALL, runs all three syncs.
        switch (action) {
        case ACTION_ME:
            syncMe();
            break;
        case ACTION_ME_TOUTS:
            syncMeTouts();
            break;
        case ACTION_NOTIFICATIONS:
            syncMeNotifications();
            break;
        case ACTION_ALL:
        default:
            syncAllMeData();
            break;
        }
    }

    private void setAction(int targetAction) {
        mAction = targetAction;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
            String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        // Only accounts of type "calrilin.com", ignoring case, are synced.
        if (account.type.equalsIgnoreCase("calrilin.com")) {

            final OnTokenAcquired callback;
            // The lock makes setting mAction and creating the callback, which reads mAction in its
            // field initializer, a single step, so concurrent syncs each capture their own target.
            synchronized (this) {
                if (extras.containsKey(KEY_SYNC_TARGET)) {
                    int targetAction = extras.getInt(KEY_SYNC_TARGET);
                    setAction(targetAction);
                }
                callback = new OnTokenAcquired();
            }

            if (mAccountManager != null) {
                // A null handler delivers the callback on the main thread. onPerformSync returns
                // before the token arrives, so the callback keeps the target chosen when it was
                // created.
                mAccountManager.getAuthToken(account,
                        "com.calrilin", null, true,
                        callback, null);
            }
        }
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

        private final int mTargetAction = mAction;

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // On cancellation, I/O or authenticator failure, the error is printed and no
                // action runs.
                Bundle token = result.getResult();
                String authToken = token
                        .getString(AccountManager.KEY_AUTHTOKEN);
                // The session is initialised before performAction, so the requests it submits are
                // created after the token is set.
                ToutSession.getInstance().init(authToken);
                performAction(mTargetAction);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
        }
    }

    private void syncMe() {
        ToutBaseRequestFactory
                .getInstance()
                .createGetMeRequest(
                        new SyncMeRequestCallback(getContext()))
                .submit(false);
    }

    private void syncMeTouts() {
        DataSyncRequestCallback callback = new DataSyncRequestCallback(
                getContext().getContentResolver(), new MeToutsDataSync());
        PaginatedRequest request = ToutBaseRequestFactory.getInstance()
                .createGetMeToutsRequest(callback);
        // Only the first page is requested here, with 20 items per page.
        request.setPerPage(20);
        request.setPage(1);
        request.submit(false);
    }

    private void syncMeNotifications() {
        DataSyncRequestCallback callback = new DataSyncRequestCallback(
                getContext().getContentResolver(),
                new MeNotificationsDataSync());
        PaginatedRequest request = ToutBaseRequestFactory.getInstance()
                .createGetNotificationInboxRequest(callback);
        request.setPerPage(20);
        request.setPage(1);
        request.submit(false);
    }

    /**
     * Submits three independent requests, each with its own callback and merge.
     */
    private void syncAllMeData() {
        syncMe();
        syncMeTouts();
        syncMeNotifications();
    }

}
