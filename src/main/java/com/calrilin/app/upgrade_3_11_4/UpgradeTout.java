/*
 * Migrates a user from the old storage layout. checkForUpdate reads the user id, name and auth
 * token from the userData preferences. Only when all three are present does it register an account
 * and session with them and start ClearOldDataTask. On a background thread, that task first
 * rebuilds the old upload queue items as provider queue items, recording each video path in
 * sSaveFiles. It then clears the old preference files and app directories, skipping the recorded
 * paths. Because the userData file is cleared, the three keys are absent on later calls and the
 * migration does not repeat.
 */
package com.calrilin.app.upgrade_3_11_4;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.calrilin.ToutApplication;
import com.calrilin.app.util.MediaUtil;
import com.calrilin.auth.SessionManager;
import com.calrilin.auth.ToutAuthenticator;
import com.calrilin.core.util.Logger;
import com.calrilin.queue.QueueManager;
import com.calrilin.queue.uploadqueue.UploadQueueManager;
import com.calrilin.toutapiclient.ToutSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UpgradeTout {

    /**
     * Names of directories and files in the old layout. getDir and getExternalFilesDir resolve
     * them under the app's storage, both for loading the queue and for deletion.
     */
    public static final String UPLOAD_QUEUE_CACHE_SUBDIRECTORY = "ToutUploadQueue";
    public static final String UPLOAD_QUEUE_FILE = "uploadQueue";
    public static final String UPLOAD_QUEUE_ITEMS_FILE = "uploadQueueItems";
    public static final String TOUT_OUT_SUBDIRECTORY = "ToutVideos";
    public static final String TOUT_VIDEO_CACHE_SUBDIRECTORY = "ToutVideoCache";
    public static final String TOUT_CACHE_SUBDIRECTORY = "ToutCache";

    // userData
    public static final String SP_USER_DATA = "userData"; // Key for main preferences container
    /**
     * All three keys below must be present for checkForUpdate to migrate. Every SP_ constant here
     * is also passed to deleteSharedPreference as a preference file name, so each one is treated
     * as a whole file to clear.
     */
    public static final String SP_USER_DATA_USER_ID = "userDataUid";
    public static final String SP_USER_DATA_USER_NAME = "userDataUsername";

    public static final String SP_USER_DATA_AUTH_TOKEN_VALUE = "userDataAuthTokenValue";
    public static final String SP_USER_DATA_AUTH_TOKEN_SCOPE = "userDataAuthTokenScope";

    public static final String SP_APP_FIRST_LAUNCH = "appFirstLaunch";
    public static final String SP_APP_FIRST_LAUNCH_STATE = "appFirstLaunchState";

    public static final String SP_USER_DATA_FACEBOOK_SHARING_DEFAULT = "userDataFacebookSharingDefault";
    public static final String SP_USER_DATA_FACEBOOK_NEW_AUTH_WITH_PERMS = "userDataFacebookNewAuthWithPermissions";

    public static final String SP_USER_DATA_TWITTER_SHARING_DEFAULT = "userDataTwitterSharingDefault";

    public static final String SP_USER_DATA_FOLLOWING_COUNT = "userDataFollowingCount";

    public static final String SP_USER_DATA_USER_PUSH_ID = "userDataPushId";

    public static final String SP_USER_DATA_AWS_AUTH_ACCESS_KEY = "userDataAwsAuthToken";
    public static final String SP_USER_DATA_AWS_AUTH_SECRET_KEY = "userDataAwsSecret";
    public static final String SP_USER_DATA_AWS_AUTH_SESSION_ID = "userDataAwsSession";
    public static final String SP_USER_DATA_AWS_AUTH_EXPIRATION = "userDataAwsExpiration";

    // onboarding
    public static final String SP_ONBOARDING_DATA = "onboarding"; // Key for main preferences container
    public static final String SP_ONBOARDING_COMPLETED = "onboardingCompleted";

    // Upload queue data
    public static final String SP_UPLOAD_QUEUE_DATA = "uploadQueue"; // Key for main preferences container
    public static final String SP_UPLOAD_QUEUE_STATE = "uploadQueueState";

    public static final String SP_CAPTURE_USE = "useNewCapture"; // Key for main preferences container
    public static final String SP_CAPTURE_USE_STATE = "useNewCaptureState";
    public static final String SP_CAPTURE_FORCED = "captureOptionForced";
    public static final String SP_CAPTURE_FORCED_STATE = "captureOptionForcedState";
    public static final String SP_SAVE_TO_SDCARD = "SaveToSdCard";
    public static final String SP_SAVE_TO_SDCARD_STATE = "SaveToSdCardState";


    public static final String SP_STAGING_BASE_URL = "stagingBaseUrl";

    public static final String TAG = UpgradeTout.class.getSimpleName();

    /**
     * Absolute paths to keep during deletion, filled by convertToNewQueueItem with each migrated
     * video path; only the keys are read. It is shared between the resurrect and delete steps of
     * one task run, and it is cleared before and after that run.
     */
    private static final Map<String, String> sSaveFiles = new HashMap<String, String>();
    /**
     * Whether the queue is re-enabled after each converted item. It starts true, and
     * resurrectQueue replaces it with the stored queue state, using this value as the default when
     * no state is stored.
     */
    private static boolean sIsQueueOn = true;

    public static void checkForUpdate(ToutApplication app) {
        SharedPreferences sp = app.getSharedPreferences(SP_USER_DATA, Context.MODE_PRIVATE);

        boolean hasUpgradedData = sp != null && sp.contains(SP_USER_DATA_USER_ID) && 
                                                sp.contains(SP_USER_DATA_USER_NAME) && 
                                                sp.contains(SP_USER_DATA_AUTH_TOKEN_VALUE);

        if(hasUpgradedData)
        {
            String userId = sp.getString(SP_USER_DATA_USER_ID, null);
            String username = sp.getString(SP_USER_DATA_USER_NAME, null);
            String authToken = sp.getString(SP_USER_DATA_AUTH_TOKEN_VALUE, null);
            
            try {
                SessionManager sessionManager = SessionManager.getInstance();
                
                sessionManager.createAccount(username, null, authToken);
                sessionManager.setUserId(userId);
    
                ToutSession.getInstance().init(authToken);
            } catch(SecurityException se){
                Crashlytics.logException(se);
  
                Account acct = ToutAuthenticator.getToutAccount(app);
                if (acct != null) {
                    ToutAuthenticator.removeAccount(app, acct);
                }
            }

            // Runs whether or not account creation succeeded; the old data is removed on a
            // background thread rather than the calling one.
            new ClearOldDataTask().execute(app);
        } 
    }

    /**
     * Takes exactly one application argument; any other count leaves app null and throws. The
     * order of steps (resurrect, then delete preferences, then delete data) matters, because
     * deletion skips only the paths that resurrectQueue has already put into sSaveFiles.
     */
    private static class ClearOldDataTask extends AsyncTask<ToutApplication, Void, Void> {
        @Override
        protected Void doInBackground(ToutApplication... params) {
            Logger.i(TAG, "ClearOldDataTask.doInBackground");

            ToutApplication app = params.length == 1 ? params[0] : null;

            if (app == null) {
                throw new IllegalArgumentException("You must give me the application");
            }
            
            // Clearing first drops any paths left by an earlier run that threw before reaching the
            // final clear.
            sSaveFiles.clear();                        
            resurrectQueue(app);
            deleteAllPreferences(app);
            deleteAppData(app);
            sSaveFiles.clear();
            return null;
        }
        
        /**
         * Each constant is opened as its own preference file and emptied, including names that are
         * otherwise used as keys inside a file. Clearing SP_USER_DATA is what stops checkForUpdate
         * from migrating again.
         */
        protected static void deleteAllPreferences(ToutApplication app) {
            deleteSharedPreference(app, SP_APP_FIRST_LAUNCH);
            deleteSharedPreference(app, SP_APP_FIRST_LAUNCH_STATE);

            deleteSharedPreference(app, SP_USER_DATA);
            deleteSharedPreference(app, SP_USER_DATA_USER_ID);
            deleteSharedPreference(app, SP_USER_DATA_USER_NAME);

            deleteSharedPreference(app, SP_USER_DATA_AUTH_TOKEN_VALUE);
            deleteSharedPreference(app, SP_USER_DATA_AUTH_TOKEN_SCOPE);

            deleteSharedPreference(app, SP_USER_DATA_FACEBOOK_SHARING_DEFAULT);
            deleteSharedPreference(app, SP_USER_DATA_FACEBOOK_NEW_AUTH_WITH_PERMS);

            deleteSharedPreference(app, SP_USER_DATA_TWITTER_SHARING_DEFAULT);
            deleteSharedPreference(app, SP_USER_DATA_FOLLOWING_COUNT);
            deleteSharedPreference(app, SP_USER_DATA_USER_PUSH_ID);

            deleteSharedPreference(app, SP_USER_DATA_AWS_AUTH_ACCESS_KEY);
            deleteSharedPreference(app, SP_USER_DATA_AWS_AUTH_SECRET_KEY);
            deleteSharedPreference(app, SP_USER_DATA_AWS_AUTH_SESSION_ID);
            deleteSharedPreference(app, SP_USER_DATA_AWS_AUTH_EXPIRATION);

            deleteSharedPreference(app, SP_ONBOARDING_DATA);
            deleteSharedPreference(app, SP_ONBOARDING_COMPLETED);

            deleteSharedPreference(app, SP_UPLOAD_QUEUE_DATA);
            deleteSharedPreference(app, SP_UPLOAD_QUEUE_STATE);

            // capture stuff
            deleteSharedPreference(app, SP_CAPTURE_USE);
            deleteSharedPreference(app, SP_CAPTURE_USE_STATE);
            deleteSharedPreference(app, SP_CAPTURE_FORCED);
            deleteSharedPreference(app, SP_CAPTURE_FORCED_STATE);
            deleteSharedPreference(app, SP_SAVE_TO_SDCARD);
            deleteSharedPreference(app, SP_SAVE_TO_SDCARD_STATE);

            deleteSharedPreference(app, SP_STAGING_BASE_URL);
        }
        
        /**
         * getDir and getExternalFilesDir create their directory when it is absent, so those calls
         * can create an empty directory just before it is deleted. getExternalCacheDir and
         * getExternalFilesDir can return null when external storage is unavailable, and
         * deleteFileRecursive then does nothing for that entry.
         */
        protected static void deleteAppData(ToutApplication app) {
            Logger.i(TAG, "Deleting app.getFilesDir");
            deleteFile(app.getFilesDir());
            Logger.i(TAG, "Deleting app.getExternalCacheDir");
            deleteFile(app.getExternalCacheDir());
            Logger.i(TAG, "Deleting app.getCacheDir");
            deleteFile(app.getCacheDir());
            Logger.i(TAG, "Deleting app.getObbDir");
            deleteFile(app.getObbDir());

            // IMPORTANT: do the following *AFTER* we have resurrected the data.
            Logger.i(TAG, "Deleting app.getDir(UPLOAD_QUEUE_CACHE_SUBDIRECTORY");
            deleteFile(app.getDir(UPLOAD_QUEUE_CACHE_SUBDIRECTORY, 0));

            Logger.i(TAG, "Deleting app.getDir(UPLOAD_QUEUE_FILE");
            deleteFile(app.getDir(UPLOAD_QUEUE_FILE, 0));
            Logger.i(TAG, "Deleting app.getDir(UPLOAD_QUEUE_ITEMS_FILE");
            deleteFile(app.getDir(UPLOAD_QUEUE_ITEMS_FILE, 0));
            Logger.i(TAG, "Deleting app.getExternalFilesDir(TOUT_OUT_SUBDIRECTORY");
            deleteFile(app.getExternalFilesDir(TOUT_OUT_SUBDIRECTORY));
            Logger.i(TAG, "Deleting app.getExternalFilesDir(TOUT_VIDEO_CACHE_SUBDIRECTORY");
            deleteFile(app.getExternalFilesDir(TOUT_VIDEO_CACHE_SUBDIRECTORY));
            Logger.i(TAG, "Deleting app.getDir(TOUT_CACHE_SUBDIRECTORY");
            deleteFile(app.getDir(TOUT_CACHE_SUBDIRECTORY, 0));
        }

        /**
         * Logs every key in the file before clearing it. apply writes the cleared state
         * asynchronously, so the method returns before the write reaches disk.
         */
        protected static void deleteSharedPreference(ToutApplication app, String mainKey) {
            SharedPreferences sp = app.getSharedPreferences(mainKey, Context.MODE_PRIVATE);
            
            if (sp != null) {
                Map<String, ?> vals = sp.getAll();
                
                if (vals != null) {
                    Set<String> keys = vals.keySet();

                    for (String secondKey : keys) {
                        Logger.i(TAG, "SP: mainKey: " + mainKey
                                      + " secondKey: " + secondKey);
                    }
                }

                // Clear the SharedPreference
                sp.edit()
                  .clear()
                  .apply();
            }
        }

        /**
         * Logs how many entries under path were visited and deleted, and whether path itself was
         * deleted.
         */
        protected static void deleteFile(File path) {
            CleanUpInfo info = new CleanUpInfo();
            info = deleteFileRecursive(path, info);

            Logger.i(TAG, String.format(Locale.US, "deleted %d files out of %d: deleted directory: %s",
                        info.filesDeleted, info.filesObserved, String.valueOf(info.deleteDirectory)));
        }

        /**
         * Depth first: children are handled before their directory, so a directory is empty when
         * delete is called on it. One info object is passed through the whole walk, and after each
         * child call deleteDirectory holds that child's outcome, which is folded into keep.
         * Example: directory D holds a kept video v and a file x. x gives deleteDirectory true and
         * v gives false, so keep becomes true; D stays while x is deleted. filesDeleted counts
         * only delete calls that return true.
         */
        protected static CleanUpInfo deleteFileRecursive(File fileOrDirectory, CleanUpInfo info) {
            if (null != fileOrDirectory) {
                ++info.filesObserved;
                
                // A kept path is left in place, and so are the directories that enclose it; the
                // entries beside it are still deleted.
                boolean keep = sSaveFiles.containsKey(fileOrDirectory.getAbsolutePath());

                if (fileOrDirectory.isDirectory()) {
                    // listFiles returns null on an I/O error, and the directory is then treated as
                    // if it had no children.
                    File[] filesInDir = fileOrDirectory.listFiles();
                    if (filesInDir != null) {
                        for (File child : filesInDir) {
                            info = deleteFileRecursive(child, info);
                            keep |= !info.deleteDirectory;
                        }
                    }
                }
                // For a plain file, this is simply whether its own path is absent from sSaveFiles.
                info.deleteDirectory = !keep;

                if (info.deleteDirectory) {
                    Logger.i(TAG, "Attempting to delete: " + fileOrDirectory.getAbsolutePath());
                    info.filesDeleted += fileOrDirectory.delete() ? 1 : 0;
                }
            }
            
            return info;
        }

        /**
         * Reads the queue on/off state from the uploadQueue preference file, then the serialized
         * item list from the ToutUploadQueue directory. A missing or unreadable list gives null,
         * and nothing is converted.
         */
        protected static void resurrectQueue(Context context){
            Logger.i(TAG, "resurrectQueue");
            SharedPreferences sharedPreferences = context.getSharedPreferences(UPLOAD_QUEUE_FILE, Context.MODE_PRIVATE);
            sIsQueueOn = sharedPreferences.getBoolean(SP_UPLOAD_QUEUE_STATE, sIsQueueOn);

            Object obj = loadSerializableObject(context, UPLOAD_QUEUE_CACHE_SUBDIRECTORY, UPLOAD_QUEUE_ITEMS_FILE);

            resurrectQueueItems(context, obj);
        }

        /**
         * Expects the list written by the old queue. Each item is converted on its own, so an
         * exception in one is reported and logged and the loop moves on to the next.
         */
        protected static void resurrectQueueItems(Context context, Object obj){
            if(null != obj){
                @SuppressWarnings("unchecked")
                ArrayList<QueueItem> queueItems = (ArrayList<QueueItem>)obj;

                for(QueueItem item : queueItems)
                {
                    try {
                        convertToNewQueueItem(context, item);
                    } catch(Exception e) {
                        Crashlytics.logException(e);

                        Logger.e(TAG, "Failed to resurrect queue item", e);
                    }
                }
            }
        }

        /**
         * Builds a provider QueueItem marked pending, processed and ready to upload but not to
         * submit. It copies dimensions, connectivity, privacy and description from the old item
         * and its clip. The upload queue is disabled before building, and QueueManager's queue is
         * enabled at the end only when sIsQueueOn is true.
         */
        protected static void convertToNewQueueItem(Context context, QueueItem item) throws Exception {
            Logger.i(TAG, "convertToNewQueueItem: " + item.mQueueItemId);

            UploadQueueManager.getInstance().disableQueue();

            com.calrilin.provider.model.QueueItem newItem = new com.calrilin.provider.model.QueueItem();

            newItem.setProgressStatus(com.calrilin.provider.model.QueueItem.ItemStatus.PENDING);
            newItem.setVideoHeight(item.mVideoClip.mVideoHeight);
            newItem.setVideoWidth(item.mVideoClip.mVideoWidth);
            newItem.setConnectivityType(item.mConnectivityType);
            newItem.setPrivateFlag(item.mIsPrivate ? "private" : "public");
            newItem.setToutDescription(item.mQueueBean.mText);

            File file = new File(item.mQueueBean.mFileName);
            newItem.setVideoFilename(file.getAbsolutePath());
            newItem.setVideoFileSize(file.length());

            // The video path serves as the fallback thumbnail; it is replaced only when thumbnail
            // generation returns a non-empty path.
            newItem.setThumbnailFilename(file.getAbsolutePath());
            // Recording the absolute video path keeps the file through deleteAppData, which
            // compares it against getAbsolutePath of each visited entry; the stored value is never
            // read.
            sSaveFiles.put(newItem.getVideoFilename(), "KeepIt");
            String filePath = MediaUtil.generateVideoThumbnail(UUID.randomUUID().toString(),
                                                               Uri.parse(newItem.getVideoFilename()));
            if (!TextUtils.isEmpty(filePath)) {
                newItem.setThumbnailFilename(filePath);
            }

            
            newItem.setVideoProcessingComplete(true);
            newItem.setReadyToUpload(true);
            newItem.setReadyToSubmit(false);

            // The item is stored through syncCache only when the file has bytes and MediaPlayer
            // reports a positive duration. A missing or empty file (length 0), or a clip
            // MediaPlayer cannot open (duration 0), leaves the item unsaved, although its path is
            // still kept from deletion.
            if(file.length() > 0)
            {
                Logger.i(TAG, "We have a video! file.length()=" + file.length());

                // create returns null when the file cannot be played. The player is released at
                // once because only the duration is needed.
                MediaPlayer mp = MediaPlayer.create(context, Uri.parse(file.getAbsolutePath()));
                long duration = mp != null ? mp.getDuration() : 0;
                if (mp != null) {
                    mp.release();
                }

                newItem.setVideoDuration(duration);

                if(duration > 0)
                {
                    Logger.i(TAG, "We have a video! duration=" + duration);
                    newItem.syncCache(context.getContentResolver());
                }
                else
                {
                    Logger.w(TAG, "The video has no duration, so we're deleting it");
                }
            }
            else
            {
                Logger.w(TAG, "No video to copy over!");
            }

            if(sIsQueueOn)
            {
                QueueManager.getInstance().enableQueue();
            }
        }

        /**
         * Resolves path inside the app directory named mainKey, or uses it as given when mainKey
         * is null or empty. It returns null when path is null, the file is missing or reading
         * fails. Streams are closed in finally, the object stream first, and close failures are
         * only logged.
         */
        protected static Object loadSerializableObject(Context context, String mainKey, String path)
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            Object retVal = null;

            if(path != null)
            {
                File filePath;

                if(mainKey != null && mainKey.length() > 0)
                {
                    File dirName = context.getDir(mainKey, 0);
                    filePath = new File(dirName, path);
                }
                else
                {
                    filePath = new File(path);
                }

                if(!filePath.exists())
                {
                    Logger.i(TAG, "loadSerializableObject could not find file for " + path);
                }
                else
                {
                    Logger.i(TAG, "loadSerializableObject from path " + path);

                    try
                    {
                        fis = new FileInputStream(filePath.getAbsolutePath());
                        ois = new MockObjectInputStream(fis);
                        retVal = ois.readObject();
                    }
                    catch(FileNotFoundException e)
                    {
                        Logger.e(TAG, "loadSerializableObject - could not find file - " + path,
                                 e);
                    }
                    catch(Exception e)
                    {
                        Logger.e(TAG, "loadSerializableObject - other exception - " + path,
                                 e);
                    }
                    finally
                    {
                        if (ois != null) {
                            try {
                                ois.close();
                            } catch (Exception e) {
                                Logger.e("loadSerializableObject", path, e);
                            }
                        }

                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception e) {
                                Logger.e("loadSerializableObject", path, e);
                            }
                        }
                    }
                }
            }

            return retVal;
        }

    }
}
