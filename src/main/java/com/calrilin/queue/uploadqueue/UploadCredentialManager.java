/*
 * Keeps at most one AWS token refresh request in flight and copies the returned credentials into
 * the session. refreshCredentials submits a request only when none is pending. The success and
 * failure callbacks both clear mRequest, so the next call can submit again.
 */
package com.calrilin.queue.uploadqueue;

import com.crashlytics.android.Crashlytics;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;
import com.calrilin.toutapiclient.client.response.AWSCredentialsResponse;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

public class UploadCredentialManager implements IToutBaseRequestCallback{

    public static final String TAG = UploadCredentialManager.class.getSimpleName();

    /**
     * Single shared instance; the constructor is private, so all callers go through this field.
     */
    public static final UploadCredentialManager Instance = new UploadCredentialManager();

    /**
     * Pending refresh request, or null when none is outstanding; it is the only guard against a
     * second request.
     */
    private ToutBaseRequest mRequest = null;

    private UploadCredentialManager()
    {

    }

    public void refreshCredentials()
    {
        if (mRequest == null) {
            mRequest = ToutBaseRequestFactory.getInstance().createAwsTokenRefreshRequest(this);

            mRequest.submit();
        }
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest request) {
        Logger.d(getClass().getSimpleName(), "Successfully refreshed AWS credentials");

        // A result from a request other than the pending one is logged and ignored, and mRequest
        // stays set.
        if (mRequest != request)
        {
            Logger.e(TAG, "This should never happen, multiple requests are out");
        }
        else
        {
            // Any cast or parse failure is sent to Crashlytics; the values are written in order,
            // so a bad expiry leaves the three key values already stored.
            try {
                AWSCredentialsResponse credentials = 
                		new AWSCredentialsResponse((JSONResponse)request.getResult());

                SessionManager.getInstance().setAwsAccessKeyId(credentials.getAccessKeyId());
                SessionManager.getInstance().setAwsSecretAccessKey(credentials.getSecretAccessKey());
                SessionManager.getInstance().setAwsSessionId(credentials.getSessionToken());

                SessionManager.getInstance().setAwsCredentialsExpirationDate(
                		Long.parseLong(credentials.getExpiresAt()));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            // Cleared even when parsing failed, so a later refresh can still be submitted.
            mRequest = null;

        }
    }

    @Override
    public void onRequestFailed(ToutBaseRequest toutBaseRequest) {

        Logger.e(getClass().getSimpleName(), "Failure to refresh AWS credentials");
        mRequest = null;
    }
}
