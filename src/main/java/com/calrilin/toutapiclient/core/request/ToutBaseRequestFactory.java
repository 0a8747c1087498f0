/*
 * Builds every API request the client sends, all sharing one pooled HTTP client, the client bridge
 * and the executor held by a single factory instance. The call order is createInstance, then init,
 * which stores the host, SSL flag and OAuth client settings and builds the pooled client;
 * getInstance or the request methods come after that. Each public create method starts from a
 * shared base builder, then sets the HTTP method, prefix, name, action, response parser and form
 * parameters, and returns the request unsent. setUserUid refreshes the static client version data
 * on ToutBaseRequest. shutdown releases the pool and stops the executor.
 */
package com.calrilin.toutapiclient.core.request;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.client.request.DirectionalRequest;
import com.calrilin.toutapiclient.client.request.ImageRequest;
import com.calrilin.toutapiclient.client.request.PaginatedRequest;
import com.calrilin.toutapiclient.client.response.model.NotificationsModel;
import com.calrilin.toutapiclient.client.response.parser.ImageResponseParser;
import com.calrilin.toutapiclient.client.response.parser.JSONResponseParser;
import com.calrilin.toutapiclient.client.response.parser.PaginatedResponseParser;
import com.calrilin.toutapiclient.core.request.model.AnalyticsModel;
import com.calrilin.toutapiclient.core.response.parser.ToutBaseResponseParser;
import com.calrilin.toutapiclient.util.Logger;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class ToutBaseRequestFactory
{   
    /**
     * Upper limit of 50 pooled connections across all routes; init passes it to
     * ConnManagerParams.setMaxTotalConnections.
     */
    private static final int MAX_TOTAL_CONN = 50;
    /**
     * Per-route limit of 30. init uses it as the default maximum of a ConnPerRouteBean, so no
     * single host:port route can take all 50 pooled connections.
     */
    private static final int MAX_TOTAL_HOST = 30;

    /**
     * Connect timeout in milliseconds (5 s); init applies it as CONNECTION_TIMEOUT.
     */
    private static final int TIMEOUT_CONNECT = 5000;
    /**
     * Socket read timeout in milliseconds (30 s); init applies it as SO_TIMEOUT, so a stalled
     * response fails after 30 s without data.
     */
    private static final int TIMEOUT_RESPONSE = 30000;
    
    /**
     * 8 * 2048 = 16384 bytes, set as the client's socket buffer size in init.
     */
    private static final int SOCKET_BUFFER_SIZE = 8 * 2048;

    /**
     * Idle threshold for close(); it is passed with TimeUnit.MILLISECONDS, so connections idle for
     * more than 10 ms get closed.
     */
    private static final int TIME_IDLE = 10;

    /**
     * Tag passed to every Logger call in this class.
     */
    private static String TAG = "ToutBaseRequestFactory";

    /**
     * Singleton instance, set by createInstance.
     */
    private static ToutBaseRequestFactory mInstance = null;
    
    /**
     * Parser for requests whose response body is never read: it ignores the stream and returns
     * null. The analytics, delete, device, notification-update and mark-read requests use it.
     */
    public static final ToutBaseResponseParser NULL_PARSER = new ToutBaseResponseParser() {
        @Override
        public Object parseResponse(final InputStream data)
        {
            return null;
        }
    };

    /**
     * OAuth client settings, filled in by init and sent with each login request; they stay null
     * until init runs.
     */
    private String mClientId = null;
    private String mClientSecret = null;
    /**
     * Stays null until setUserUid is called; init and setUserUid pass it to
     * ToutBaseRequest.setClientVersion.
     */
    private String mUserUid = null;
    private String mScope = null;

    /**
     * private ctor for singleton
     * 
     * @param clientBridge
     * @param executorService
     */
    private ToutBaseRequestFactory(	final IClientBridge clientBridge,
									final ExecutorService executorService)
    {
        // The bridge is handed to Logger before this class logs anything, so the creation message
        // below already goes through it.
        mClientBridge = clientBridge;
        Logger.setClientBridge(mClientBridge);
        Logger.v(TAG, "Creating instance.");
        mExecutorService = executorService;
    }

    /**
     * Creates the Singleton if it does not exist yet.
     */
    public static ToutBaseRequestFactory createInstance(final IClientBridge clientBridge,
    													final ExecutorService executorService)
    {
        // Only the first call constructs the factory. Later calls return the existing instance and
        // ignore their arguments, so the bridge and executor cannot be replaced this way.
        if (mInstance == null)
        {
            mInstance = new ToutBaseRequestFactory(	clientBridge,
                    								executorService);
        }
        
        return mInstance;
    }

    /**
     * Return an instance of this factory. This should only be used after
     * createInstance has been called
     * 
     * @return A ToutBaseRequestFactory instance
     */
    public static ToutBaseRequestFactory getInstance()
    {
        // Fails fast when createInstance has not run, rather than handing back null.
        if (mInstance == null)
		{
			throw new IllegalStateException("Instance has not yet been created!");
		}
		
        return mInstance;
    }
    
    /**
     * Closes unused connections in the connection pool.
     */
    public final void close()
    {
        // Needs init to have built mHttpClient first; otherwise this dereferences null. Only
        // connections idle for more than TIME_IDLE ms are closed, and the pool and client stay
        // usable.
        mHttpClient.getConnectionManager().closeIdleConnections(TIME_IDLE, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Builds an analytics POST against a host the caller supplies, not the factory's mHostName,
     * with only the "events" prefix set. The auth flag is not set here, and the response is
     * discarded through NULL_PARSER.
     */
    public ToutBaseRequest createAnalyticsRequest(final String host,
    											  final IToutBaseRequestCallback callback,
                                                  final AnalyticsModel analyticsModel)
    {
        final ToutBaseRequest request = new ToutBaseRequest(callback,
                															 mHttpClient,
                															 mClientBridge,
                															 mExecutorService);

        request.setHostName(host);
        request.setIsSSL(mIsSSL);

        // The analytics response body is not needed, so the shared no-op parser avoids building
        // one.
        request.setResponseParser(NULL_PARSER);

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);
        request.setPrefix("events");
        // The model is serialized through asPayload and sent as a single "payload" form parameter.
        request.addParam("payload", analyticsModel.asPayload());

        return request;
    }
    
    /**
     * Same shape as createAnalyticsRequest, but the payload is a ready-made JSONObject and not an
     * AnalyticsModel.
     */
    public ToutBaseRequest createAnalyticsUploadedToutRequest(final String host,
    										      			  final IToutBaseRequestCallback callback,
                                                              final JSONObject payload)
    {
        final ToutBaseRequest request = new ToutBaseRequest(callback,
                															 mHttpClient,
                															 mClientBridge,
                															 mExecutorService );

        request.setHostName(host);
        request.setIsSSL(mIsSSL);

        request.setResponseParser(NULL_PARSER);

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);
        request.setPrefix("events");
        // The JSON object is sent as its string form in the single "payload" parameter, matching
        // the analytics request above.
        request.addParam("payload", payload.toString());

        return request;
    }

    // --------------------------------------------------------------------------
    // Tout Requests
    // --------------------------------------------------------------------------    

    /**
     * Requests a new upload ticket for the current user.
     * 
     * @param callback
     * @return ToutBaseRequest - a request to refresh the upload ticket
     */
    public final ToutBaseRequest createAwsTokenRefreshRequest(final IToutBaseRequestCallback callback)
    {
        // Construct the request
        final ToutBaseRequest awsTokenRefreshRequest = createToutBaseRequest(callback, true);

        // Prefix "api", name "v1" and action "me/tickets/upload_ticket" follow the api/v1/... path
        // form in the documented endpoints. The base builder was asked for auth, since the ticket
        // belongs to the current user.
        awsTokenRefreshRequest.setPrefix("api");
        awsTokenRefreshRequest.setName("v1");
        awsTokenRefreshRequest.setAction("me/tickets/upload_ticket");

        // A POST with no form parameters; the ticket data comes back as JSON.
        awsTokenRefreshRequest.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);

        awsTokenRefreshRequest.setResponseParser(new JSONResponseParser());

        return awsTokenRefreshRequest;
    }
    
    /**
     * Connection settings written only by init. Every request built before init gets false and a
     * null host.
     */
    private boolean mIsSSL = false;

    private String mHostName = null;
    
    /**
     * Package-visible and null until init builds it. Every request builder passes this reference
     * into the new request, so requests created before init hold null.
     */
    HttpClient mHttpClient = null;
    
    private IClientBridge mClientBridge = null;

    private ExecutorService mExecutorService = null;
    
    /**
     * 
     * @param callback
     * @param cookieRequired
     */
    protected final DirectionalRequest createDirectionalRequest(final IToutBaseRequestCallback callback,
                                                                final boolean cookieRequired)
    {
        // Same setup as createToutBaseRequest, but it builds a DirectionalRequest and also sets a
        // JSON parser by default.
        final DirectionalRequest request = new DirectionalRequest(callback,
																  mHttpClient,
																  mClientBridge,
																  mExecutorService);

        request.setResponseParser(new JSONResponseParser());

        request.setIsSSL(mIsSSL);
        request.setHostName(mHostName);

        // The flag is passed through unchanged; cookieRequired true marks the request as needing
        // the user's auth.
        request.setIsAuthRequired(cookieRequired);

        return request;
    }
    
    // --------------------------------------------------------------------------
    // Authorization Module Requests
    // --------------------------------------------------------------------------
    
    public ToutBaseRequest createEmailLoginRequest(	  final IToutBaseRequestCallback callback,
                                                      final String email,
                                                      final String password)
    {
        // Login requests are built without auth, since they are what obtain the token.
        final ToutBaseRequest request = createToutBaseRequest(callback, false);

        request.setResponseParser(new JSONResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);
        request.setPrefix("oauth");

        request.setName("token");
        request.addParam("email", email);
        request.addParam("password", password);
        // Password grant. autocreate_user "false" is sent as a string, and the client id, secret
        // and scope come from init (null if init has not run).
        request.addParam("grant_type", "password");
        request.addParam("autocreate_user", "false");
        request.addParam("client_id", mClientId);
        request.addParam("client_secret", mClientSecret);
        request.addParam("scope", mScope);

        return request;
    }

    public ToutBaseRequest createFacebookLoginRequest(final IToutBaseRequestCallback callback,
                                                   	  final String facebookToken)
    {
        // Same as the email login but with the "facebook" grant and a Facebook token; it posts to
        // the same oauth token endpoint.
        final ToutBaseRequest request = createToutBaseRequest(callback, false);

        request.setResponseParser(new JSONResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);
        request.setPrefix("oauth");

        request.setName("token");
        request.addParam("facebook_token", facebookToken);
        request.addParam("grant_type", "facebook");
        request.addParam("client_id", mClientId);
        request.addParam("client_secret", mClientSecret);
        request.addParam("autocreate_user", "false");
        request.addParam("scope", mScope);

        return request;
    }
    
    public ToutBaseRequest createTwitterLoginRequest(final IToutBaseRequestCallback callback,
    												 final String twitterToken,
                                                     final String twitterSecret)
    {
        // Twitter grant: both the token and the secret are sent, along with the same client
        // settings as the other logins.
        final ToutBaseRequest request = createToutBaseRequest(callback, false);

        request.setResponseParser(new JSONResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);
        request.setPrefix("oauth");

        request.setName("token");
        request.addParam("twitter_token", twitterToken);
        request.addParam("twitter_secret", twitterSecret);
        request.addParam("grant_type", "twitter");
        request.addParam("client_id", mClientId);
        request.addParam("client_secret", mClientSecret);
        request.addParam("autocreate_user", "false");
        request.addParam("scope", mScope);

        return request;
    }
    
	public ToutBaseRequest createForgotPasswordRequest(final IToutBaseRequestCallback callback, final String email)
	{
    	// No auth, since a user who forgot the password has no valid session.
    	final ToutBaseRequest request = createToutBaseRequest(callback, false);
    	
    	request.setResponseParser(new JSONResponseParser());
    	
    	// PUT api/v1/forgot_password?email=<email>
    	
        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.PUT);
        // The email is sent as the single parameter of this PUT, matching the query form in the
        // comment above.
        request.setPrefix("api");
        request.setName("v1");
        request.setAction("forgot_password");
        
        request.addParam("email", email);

    	return request;
	}

    // --------------------------------------------------------------------------
    // API Tout Module Requests
    // --------------------------------------------------------------------------

    /**
     * Gets the list of IAB Categories
     * 
     * @param callback
     * @return A Request to get the IAB Categories
     */
    public ToutBaseRequest getIABCategories(IToutBaseRequestCallback callback)
    {
        // Read-only GET with auth required; it has no parameters, and the category list comes back
        // as JSON.
        ToutBaseRequest request = createToutBaseRequest(callback, true);

        request.setResponseParser(new JSONResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);
        request.setPrefix("api");

        request.setName("v1");
        request.setAction("iab_categories");

        return request;
    }

    /**
     * Gets the given Tout
     * API TOUT GET: /api/v1/touts/<TOUT_UID>
     * 
     * @param callback
     * @param toutUid
     * @return A Request to get the given Tout
     */
    public ToutBaseRequest createGetToutRequest(IToutBaseRequestCallback callback, String toutUid)
    {
        ToutBaseRequest request = createToutBaseRequest(callback, true);

        request.setResponseParser(new JSONResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);
        request.setPrefix("api");

        request.setName("v1");
        // The uid is joined into the action as it is. For example, toutUid "abc" gives action
        // "touts/abc", and a null uid gives "touts/null".
        request.setAction("touts/" + toutUid);

        return request;
    }
    
    /**
     * Creates an edit(put) request on the given tout
     * 
     * @param callback
     * @param toutUid TOUT UID
     * @return a tout put request
     */
    public ToutBaseRequest createPutEditToutRequest(final IToutBaseRequestCallback callback, final String toutUid, final String text, final String url, final int finalImageId,
    												final String customUrl, final String privacy, final String iabCategory)
    {

        // * API Tout PUT: /api/v1/touts/<TOUT_UID>
        // * tout[text]=<INPUT> Optional
        // * tout[privacy]=<everyone|followers> Optional
        // OR
        // * tout[thumbnail_index]=<INDEX> Optional
        // OR
        // * tout[custom_image_attributes][source_url]=<URL to external image>
        // Optional
        // * tout[iab_categories]=<[]> Optional

        ToutBaseRequest request = createToutBaseRequest(callback, true);
        // Every field below is optional except the category parameter, which is always sent.
        request.setResponseParser(new JSONResponseParser());
        
        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.PUT);
        
        request.setPrefix("api");
        request.setName("v1");
        request.setAction("touts/" + toutUid);

        // Text and privacy are sent only when non-null, so passing null leaves those fields out of
        // the PUT.
        if (text != null)
        {
            request.addParam("tout[text]", text);
        }

        if (privacy != null)
        {
            request.addParam("tout[privacy]", privacy);
        }
        
        // If we have a finalImageId, then use it
        if (finalImageId > -1)
        {
        	// The thumbnail index takes priority over a custom image. For example, finalImageId 0
        	// sends tout[thumbnail_index]="0" and ignores customUrl, while -1 with a customUrl
        	// sends the source_url instead, and -1 with a null customUrl sends neither.
        	request.addParam("tout[thumbnail_index]", Integer.toString(finalImageId));
        }
        else if (customUrl != null)
        {
            request.addParam("tout[custom_image_attributes][source_url]", customUrl);
        }
        
        // The category parameter is always present. A null iabCategory is sent as an empty string
        // rather than left out.
        if (iabCategory != null)
        {
        	request.addParam("tout[iab_categories]", iabCategory);
        }
        else
        {
        	request.addParam("tout[iab_categories]", "");
        }

        return request;

    }

    /**
     * Deletes a tout
     * 
     * @param callback
     * @param toutUid
     * @return A Request to delete the given Tout
     */
    public ToutBaseRequest createToutDeleteRequest(IToutBaseRequestCallback callback, String toutUid)
    {
        ToutBaseRequest request = createToutBaseRequest(callback, true);

        // A DELETE whose response body is not used, so it is routed through the no-op parser.
        request.setResponseParser(NULL_PARSER);

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.DELETE);
        request.setPrefix("api");

        request.setName("v1");
        request.setAction("touts/" + toutUid);

        return request;
    }
    
    public ToutBaseRequest createPendingToutRequest(final IToutBaseRequestCallback callback, final String text,
    												final String prevText, final String uploadedFileUrl,
    												final String privacy, final String finalUrl,
    												final String iabCategory)
    {
        // Upload an existing image
        // API TOUT POST /api/v1/touts Optional
        // tout[url]=<URL> Optional
        // tout[text]=<INPUT> Optional
        // tout[privacy]=<everyone|followers> Optional
        // tout[custom_image_attributes][source_url]=<URL to external image>
        // Optional

        String defaultPrivacy = privacy;

        // Unlike the edit request, this POST adds url, text, privacy and categories even when they
        // are null; prevText is not used in the request.
        ToutBaseRequest request = createToutBaseRequest(callback, true);

        request.setResponseParser(new JSONResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);
        request.setPrefix("api");

        request.setName("v1");
        request.setAction("touts");

        // The values are passed to addParam exactly as given; defaultPrivacy is only another name
        // for privacy.
        request.addParam("tout[url]", uploadedFileUrl);
        request.addParam("tout[text]", text);
        request.addParam("tout[privacy]", defaultPrivacy);
        request.addParam("tout[iab_categories]", iabCategory);

        // If we have an external image from an upload, send that as well
        if (finalUrl != null)
        {
            // The external image source is added only when finalUrl is non-null.
            request.addParam("tout[custom_image_attributes][source_url]", finalUrl);
        }

        return request;
    }

    // --------------------------------------------------------------------------
    // API User Module Requests
    // --------------------------------------------------------------------------
    
    /**
     * Gets the given User
     * API USER GET: /api/v1/users/<USER_UID>
     * 
     * @param callback
     * @param userUid
     * @return A Request to get the given User
     */
    public ToutBaseRequest createGetUserRequest(IToutBaseRequestCallback callback, final String userUid)
    {
        ToutBaseRequest request = createToutBaseRequest(callback, true);

        // Same shape as createGetMeRequest, but the user uid is added to the action, as in
        // "users/<uid>".
        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);

        request.setResponseParser(new JSONResponseParser());

        request.setPrefix("api");
        request.setName("v1");

        request.setAction("users/" + userUid);

        return request;
    }
    
    /**
     * Gets all the Tout from the given User
     * API USER GET: /api/v1/users/<USER_UID>/touts
     * 
     * @param callback
     * @param userUid
     * @return A Request to get the Touts of the given User
     */
    public PaginatedRequest createGetUserToutsRequest(final IToutBaseRequestCallback callback, final String userUid)
    {
        // The paginated base already sets a PaginatedResponseParser; it is set again just below.
        final PaginatedRequest request = createPaginatedRequest(callback, true);

        request.setResponseParser(new PaginatedResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);

        request.setPrefix("api");

        request.setName("v1");
        request.setAction("users/" + userUid + "/touts");

        // The fixed order parameter asks for newest touts first.
        request.addParam("order", "most_recent_first");

        return request;
    }

    // --------------------------------------------------------------------------
    // Me Module Requests
    // --------------------------------------------------------------------------

    /**
     * Gets the current User
     * ME GET: /api/v1/me
     * 
     * @param callback
     * @return ToutBaseRequest - a request to get the current user
     */
    public ToutBaseRequest createGetMeRequest(final IToutBaseRequestCallback callback)
    {
        // Fetches the authenticated user: a GET on "me" with no parameters, returning JSON.
        ToutBaseRequest request = createToutBaseRequest(callback, true);

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);

        request.setResponseParser(new JSONResponseParser());

        request.setPrefix("api");
        request.setName("v1");

        request.setAction("me");

        return request;
    }

    /**
     * Gets all the Tout from the current User
     * USER GET: /api/v1/me/touts/
     * 
     * @param callback
     * @return A Request to get the Touts of the current User
     */
    public PaginatedRequest createGetMeToutsRequest(final IToutBaseRequestCallback callback)
    {
        final PaginatedRequest request = createPaginatedRequest(callback, true);

        request.setResponseParser(new PaginatedResponseParser());

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);

        request.setPrefix("api");
        request.setName("v1");

        request.setAction("me/touts");

        request.addParam("order", "most_recent_first");

        return request;
    }
    
    public ToutBaseRequest createMeAddDeviceRequest(final IToutBaseRequestCallback callback,
                                                    final String deviceToken)
    {
        // Registers a device token for the current user, with no response body expected.
        final ToutBaseRequest request = createToutBaseRequest(callback, true);

        request.setResponseParser(NULL_PARSER);

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.POST);

        request.setPrefix("api");
        request.setName("v1");

        request.setAction("me/devices");

        request.addParam("device[token]", deviceToken);
        // The device type is fixed to "android" for each registration.
        request.addParam("device[type]", "android");

        return request;
    }
    
    public ToutBaseRequest createMeRemoveDeviceRequest(final IToutBaseRequestCallback callback,
														final String deviceToken)
	{
		// The token goes into the path rather than a parameter. For example, "t1" gives action
		// "me/devices/t1".
		final ToutBaseRequest request = createToutBaseRequest(callback, true);
		
		request.setResponseParser(NULL_PARSER);
		
		request.setRequestType(ToutBaseRequest.REQUEST_TYPE.DELETE);
		
        request.setPrefix("api");
        request.setName("v1");
        
        request.setAction("me/devices/" + deviceToken);
		
		return request;
	}
    
    public ToutBaseRequest createGetMeNotificationsRequest(final IToutBaseRequestCallback callback)
    {
        // GET of the current user's notification settings, parsed as JSON;
        // createMeNotificationsUpdate writes the same action.
        final ToutBaseRequest request = createToutBaseRequest(callback, true);

        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);

        request.setResponseParser(new JSONResponseParser());

        request.setPrefix("api");
        request.setName("v1");

        request.setAction("me/notifications");

        return request;
    }
    
    public ToutBaseRequest createMeNotificationsUpdate(	final IToutBaseRequestCallback callback,
                                                        final NotificationsModel notifications)
    {
        // PUT of the same "me/notifications" action that createGetMeNotificationsRequest reads;
        // the reply is discarded.
        final ToutBaseRequest updateNotificationsRequest = createToutBaseRequest(callback, true);

        updateNotificationsRequest.setResponseParser(NULL_PARSER);
        updateNotificationsRequest.setRequestType(ToutBaseRequest.REQUEST_TYPE.PUT);

        updateNotificationsRequest.setPrefix("api");
        updateNotificationsRequest.setName("v1");

        updateNotificationsRequest.setAction("me/notifications");

        // Each of the six push flags is sent as the string "true" or "false" from
        // Boolean.toString. A null notifications model throws before any parameter is added.
        updateNotificationsRequest.addParam("notifications[new_follow][push]", Boolean.toString(notifications.isNewFollowEnabled()));
        updateNotificationsRequest.addParam("notifications[new_like][push]", Boolean.toString(notifications.isNewLikeEnabled()));
        updateNotificationsRequest.addParam("notifications[new_mention][push]", Boolean.toString(notifications.isNewMentionEnabled()));
        updateNotificationsRequest.addParam("notifications[new_reply][push]", Boolean.toString(notifications.isNewReplyEnabled()));
        updateNotificationsRequest.addParam("notifications[new_retout][push]", Boolean.toString(notifications.isNewRetoutEnabled()));
        updateNotificationsRequest.addParam("notifications[new_tout][push]", Boolean.toString(notifications.isNewToutEnabled()));// Push enabled



        return updateNotificationsRequest;
    }
    
    /**
     * Creates a paginated request to get the current user's notification inbox
     * 
     * @param toutCallback
     * @return
     */
    
    public PaginatedRequest createGetNotificationInboxRequest(final IToutBaseRequestCallback toutCallback)
    {
        Logger.v(TAG, "createGetNotificationInboxRequest");
        // Paginated GET of the user's notification inbox; the paginated base sets the parser and
        // auth.
        final PaginatedRequest notificationRequest = createPaginatedRequest(toutCallback, true);

        notificationRequest.setResponseParser(new PaginatedResponseParser());

        notificationRequest.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);

        notificationRequest.setPrefix("api");
        notificationRequest.setName("v1");

        notificationRequest.setAction("me/notification_inbox");

        return notificationRequest;
    }
    
    public ToutBaseRequest createReadUserNotificationRequest(final IToutBaseRequestCallback callback,
                                                             final String[] notificationUids)
    {
        Logger.v(TAG, "createReadUserNotificationRequest");
        final ToutBaseRequest updateNotificationInbox = createToutBaseRequest(callback, true);

        updateNotificationInbox.setResponseParser(NULL_PARSER);
        updateNotificationInbox.setRequestType(ToutBaseRequest.REQUEST_TYPE.PUT);

        updateNotificationInbox.setPrefix("api");
        updateNotificationInbox.setName("v1");

        updateNotificationInbox.setAction("me/notification_inbox");

        // Each uid gets its own index. For example, {"a","b"} adds user_notifications[0][uid]=a,
        // [0][read]=true, [1][uid]=b, [1][read]=true. An empty array adds no parameters, and a
        // null array throws on length.
        for (int i_id = 0; i_id < notificationUids.length; i_id++)
        {
            updateNotificationInbox.addParam(String.format("user_notifications[%d][uid]", i_id), notificationUids[i_id]);
            updateNotificationInbox.addParam(String.format("user_notifications[%d][read]", i_id), "true");
        }

        return updateNotificationInbox;
    }

    // --------------------------------------------------------------------------
    // Social Module Requests
    // --------------------------------------------------------------------------  
	
	public DirectionalRequest createGetLeaderboardRequest(final IToutBaseRequestCallback callback)
	{
    	// Uses the directional builder; the JSON parser set there is set again here.
    	final DirectionalRequest request = createDirectionalRequest(callback, true);
    	
    	request.setResponseParser(new JSONResponseParser());
    	
        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);
        request.setPrefix("api");
        request.setName("v1");
        request.setAction("leaderboard/users");

    	return request;
	}
	
	
	// --------------------------------------------------------------------------
    // Private ToutRequest Implementation
    // --------------------------------------------------------------------------
       
    /**
     * 
     * @param callback
     * @param cookieRequired
     */
    protected final ToutBaseRequest createToutBaseRequest(final IToutBaseRequestCallback callback,
                                                    	  final boolean cookieRequired)
    {
        // Shared base for most requests. It wires in the pooled client, bridge and executor and
        // copies the SSL flag and host from init. Callers must set the method, path and parser
        // themselves.
        final ToutBaseRequest request = new ToutBaseRequest(callback,
        														   mHttpClient,
        														   mClientBridge,
        														   mExecutorService);

        // SSL and host are copied at build time, so a later init call does not change requests
        // that were already created.
        request.setIsSSL(mIsSSL);
        request.setHostName(mHostName);
        request.setIsAuthRequired(cookieRequired);

        return request;

    }
    
    /**
     * 
     * @param callback
     * @param cookieRequired
     */
    protected final PaginatedRequest createPaginatedRequest(final IToutBaseRequestCallback callback,
    														final boolean cookieRequired)
    {
        // Like createToutBaseRequest but builds a PaginatedRequest, and it sets a paginated parser
        // by default.
        final PaginatedRequest request = new PaginatedRequest(callback,
        																mHttpClient,
        																mClientBridge,
        																mExecutorService);

        // Default parser for paginated responses; callers in this class set the same parser again.
        request.setResponseParser(new PaginatedResponseParser());

        request.setIsSSL(mIsSSL);
        request.setHostName(mHostName);

        request.setIsAuthRequired(cookieRequired);

        return request;
    }
    
    
    /**
     * 
     * @param callback
     */
    public final ImageRequest createImageRequest(final IToutBaseRequestCallback callback)
    {
        // Image requests are plain unauthenticated GETs. Unlike the other builders, this one does
        // not apply the factory's host or SSL setting.
        final ImageRequest request = new ImageRequest(callback,
        														  mHttpClient,
        														  mClientBridge,
        														  mExecutorService);

        request.setResponseParser(new ImageResponseParser());
        request.setRequestType(ToutBaseRequest.REQUEST_TYPE.GET);

        // SSL is forced off here no matter what init was given.
        request.setIsAuthRequired(false);
        request.setIsSSL(false);

        return request;
    }
    
    /**
     * Initialize the ToutBaseRequestFactory with the given host and client settings
     * 
     * @param host
     * @param port
     */
    public ToutBaseRequestFactory init(	final String host,
    									final int port,
										final boolean ssl,
										final String clientId,
										final String clientSecret,
										final String scope)
    {
    	// The port is folded into the host string. For example, host "h" with port 8443 gives
    	// "h:8443", and each request builder then copies that value.
    	mHostName = host + ":" + port;
        mIsSSL = ssl;

        mClientId= clientId;
        mClientSecret = clientSecret;
        mScope = scope;
        
        // Create and initialize HTTP parameters
        final BasicHttpParams params = new BasicHttpParams();
        // Set HTTP protocol version to 1.1
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        Logger.d(TAG, "HttpVersion: 1.1");
        // Create a new Connection Bean
        final ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_TOTAL_HOST);
        // The bean sets the per-route limit to MAX_TOTAL_HOST; it is attached to params just
        // below, together with the total limit.
        Logger.d(TAG, "Max Total Hosts: " + MAX_TOTAL_HOST);
        // Set the connection manager parameters
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONN);
        Logger.d(TAG, "Max Total Connections: " + MAX_TOTAL_CONN);
        // Both limits must be in params before the connection manager is built from those params
        // below.
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        // Create & register a new scheme
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain http is registered on 80, while https uses the port passed to init.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // A URL with the https scheme and no explicit port will connect on this port.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
        // Create a new ThreadSafe connection manager
        final ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        // Create a new DefaultHttpClient with the intialized HTTP params
        mHttpClient = new DefaultHttpClient(connectionManager, params);
        // Set the connection timeout params
        mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_CONNECT);
        Logger.d(TAG, "Connection timeout: " + TIMEOUT_CONNECT);
        // Timeouts and buffer size are set on the client's params after it is built; they apply to
        // the requests it executes.
        mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_RESPONSE);
        Logger.d(TAG, "Response timeout: " + TIMEOUT_RESPONSE);
        // Socket buffer of 16384 bytes (SOCKET_BUFFER_SIZE).
        mHttpClient.getParams().setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, SOCKET_BUFFER_SIZE);
        Logger.d(TAG, "Socket buffer size: " + SOCKET_BUFFER_SIZE);
        
        // Update static client version parameters in ToutBaseRequest
        if (mClientBridge != null)
        {
        	// Pushes the platform name, platform version, app version and user uid into
        	// ToutBaseRequest's static client version data. At this point mUserUid is still null
        	// unless setUserUid has already been called.
        	ToutBaseRequest.setClientVersion(	mClientBridge.getPlatformName(),
                                                mClientBridge.getPlatformVersion(),
                                                mClientBridge.getAppVersion(),
                                                mUserUid);
        }

        // The constructor is private and only createInstance calls it, so this returns the same
        // object init was called on, which allows chained calls.
        return getInstance();
    }
    
    /**
     * Sets the current user uid and updates the client version parameters.
     * 
     * @param userUid
     */
    public void setUserUid(final String userUid)
    {
        // The new uid is stored even when there is no bridge. The static client version data is
        // refreshed only when a bridge exists.
        mUserUid = userUid;
        
        if (mClientBridge != null)
        {
	        // Calling this after init replaces the null uid that init may have passed into the
	        // client version data.
	        ToutBaseRequest.setClientVersion(	mClientBridge.getPlatformName(),
		                												mClientBridge.getPlatformVersion(),
		                												mClientBridge.getAppVersion(),
		                												mUserUid);
        }
    }
    
    public String getUserUid()
    {
    	// Returns null until setUserUid has been called.
    	return mUserUid;
    }
    
    public IClientBridge getClientBridge()
    {
    	return mClientBridge;
    }
    
    /**
     * Closes idle connections, shuts down the connection manager and the executor.
     */
    public final void shutdown()
    {
        // Idle connections are closed first, then the whole connection manager is shut down, then
        // the executor.
        close();
        // After this the pooled client cannot execute requests. mInstance is never cleared, so
        // createInstance and getInstance keep returning this shut-down factory.
        mHttpClient.getConnectionManager().shutdown();
        // shutdownNow tries to interrupt running tasks and drops queued ones, so requests still
        // waiting on the executor are not run.
        mExecutorService.shutdownNow();
    }
}
