/*
 * Creates and migrates the SQLite database tout.db at version 16. onCreate builds every table in
 * its newest layout. onUpgrade brings an older file forward by entering a switch at the stored
 * version and, from version 4 on, falling through every later case, with each case adding what
 * that version lacked. Versions 1 to 3 are dropped and rebuilt instead. Checks on oldVersion skip
 * VisualSegment columns that the version 5 step's CREATE TABLE already includes.
 */
package com.calrilin.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calrilin.auth.SessionManager;
import com.calrilin.provider.model.User;

public class ToutDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tout.db";
    private static final String OLD_IMAGE_CACHE_TABLE_NAME = "image_cache";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * on the next open.
     */
    private static final int DATABASE_VERSION = 16;

    public ToutDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // onCreate runs only for a database that does not exist yet, so it must produce the newest
        // layout, and each column the upgrade steps add also appears here. User's schema comes
        // from the User model class.
        db.execSQL(User.TABLE_STRUCTURE);
        // uid is the text primary key, and _id is a separate unique integer.
        db.execSQL("CREATE TABLE Tout ( " +
                "uid VARCHAR PRIMARY KEY," +
                "_id INTEGER UNIQUE," +
                "is_dirty INTEGER," +
                "version INTEGER," +
                "time_cached TIMESTAMP," +
                "time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                "TOUT_replies_count INTEGER," +
                "TOUT_published_at VARCHAR," +
                "TOUT_views_count INTEGER," +
                "TOUT_text VARCHAR," +
                "POSTER_http_url VARCHAR," +
                "THUMBNAIL_http_url VARCHAR," +
                "MP4_http_url VARCHAR," +
                "USER_uid VARCHAR," +
                "USER_fullname VARCHAR," +
                "USER_username VARCHAR," +
                "MEDIUM_http_url VARCHAR, " +
                "is_retout INTEGER, " +
                "retout_user_uid VARCHAR, " +
                "retout_username VARCHAR, " +
                "retout_fullname VARCHAR, " +
                "retout_medium_http_url VARCHAR, " +
                "tout_privacy VARCHAR, " +
                "custom_image_provided INTEGER DEFAULT 0, " +
                "custom_image_state VARCHAR, " +
                "iab_categories VARCHAR " +
                ")");

        db.execSQL("CREATE TABLE UserNotification ( " +
                "uid VARCHAR PRIMARY KEY," +
                "_id INTEGER UNIQUE," +
                "is_dirty INTEGER," +
                "version INTEGER," +
                "time_cached TIMESTAMP," +
                "time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                "type VARCHAR," +
                "created_at TIMESTAMP," +
                "read INTEGER," +
                "user_username VARCHAR," +
                "profile_image_url VARCHAR," +
                "tout_image_thumbnail_url VARCHAR," +
                "tout_video_url VARCHAR," +
                "user_uid VARCHAR," +
                "tout_uid VARCHAR" +
                ")");

        // Already includes _processing_strategy, _should_upload_to_s3, _selected_categories and
        // _data_paths, which the upgrade steps add to older files.
        db.execSQL("CREATE TABLE QueueItem ( " +
                "uid VARCHAR PRIMARY KEY," +
                "_id INTEGER UNIQUE," +
                "is_dirty INTEGER," +
                "version INTEGER," +
                "time_cached TIMESTAMP," +
                "time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                "_connectivity_type VARCHAR," +
                "_video_duration INTEGER," +
                "_video_file_size INTEGER," +
                "_video_width INTEGER," +
                "_video_height INTEGER," +
                "_upload_retries INTEGER," +
                "_video_filename VARCHAR," +
                "_private_flag VARCHAR," +
                "_data_paths TEXT," +
                "_thumbnail_filename VARCHAR," +
                "_ready_to_upload_flag INTEGER," +
                "_ready_to_submit_flag INTEGER," +
                "_video_processing_complete_flag INTEGER," +
                "_tout_description VARCHAR," +
                "_upload_client_ip_address VARCHAR," +
                "_progress_status INTEGER," +
                "_progress INTEGER," +
                "_unique_tout_key VARCHAR, " +
                "_multipart_upload_id VARCHAR, " +
                "_parts_uploaded INTEGER," +
                "_processing_strategy INTEGER DEFAULT 0, " +
                "_should_upload_to_s3 INTEGER DEFAULT 0," +
                "_selected_categories VARCHAR" +
                ")");

        // Numbers its rows with an autoincrementing _id and has no uid column.
        db.execSQL("CREATE TABLE VisualSegment ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "data_path VARCHAR, " +
                "thumbnail_data_path VARCHAR, " +
                "width INTEGER, " +
                "height INTEGER, " +
                "rotation INTEGER, " +
                "total_duration_ms INTEGER, " +
                "trim_start_ms INTEGER, " +
                "trim_duration_ms INTEGER, " +
                "delete_state INTEGER DEFAULT 0," +
                "sequence_order INTEGER, " +
                "tout_uid VARCHAR DEFAULT unknown, " +
                "original_data_path VARCHAR DEFAULT unknown" +
                ")");

        db.execSQL("CREATE TABLE TextOverlay ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "tout_id VARCHAR , " +
                "heading VARCHAR, " +
                "subtitle VARCHAR, " +
                "start_time INTEGER, " +
                "end_time INTEGER " +
                ")");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w("ToutContentProvider", "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Control enters at the stored version and falls through each later case, so every step
        // runs once and in order. Example: from 9 the steps add sequence_order, the custom image
        // columns, _selected_categories, iab_categories and _data_paths, create TextOverlay, then
        // add tout_uid and original_data_path.
        switch (oldVersion) {
            // onCreate already gives the newest layout, so break ends the upgrade here, and the
            // cached rows of these versions are lost.
            case 1:
            case 2:
            case 3:
                // Drop the old tables and recreate them.
                db.execSQL("DROP TABLE IF EXISTS User");
                db.execSQL("DROP TABLE IF EXISTS Tout");
                db.execSQL("DROP TABLE IF EXISTS UserNotification");
                db.execSQL("DROP TABLE IF EXISTS " + OLD_IMAGE_CACHE_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS QueueItem");
                onCreate(db);
                break;
            case 4:
                // Case 4 has no break and continues into case 5.
                db.execSQL("ALTER TABLE User ADD COLUMN views_count INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE User ADD COLUMN weekly_views_count INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE User ADD COLUMN rank INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE User ADD COLUMN rank_second INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE User ADD COLUMN is_logged_in INTEGER DEFAULT 0");
                // Update the row for the logged in user
                try {
                    final String uid = SessionManager.getInstance().getUserId();
                    final ContentValues userValues = new ContentValues();
                    userValues.put("is_logged_in", 1);
                    db.update("User", userValues, "uid=?", new String[]{uid});
                } catch (Exception e) {
                    e.printStackTrace();
                }

                db.execSQL("ALTER TABLE Tout ADD COLUMN tout_privacy VARCHAR DEFAULT ''");
                // Delete old cached tout's
                db.delete("Tout", null, null);
            // Reached by opening at version 5 or by falling out of case 4.
            case 5:
                // SQLiteOpenHelper passes DATABASE_VERSION (16) as newVersion, so this check and
                // the two below do not stop the chain for this helper.
                if (newVersion <= 5) {
                    break;
                }

                // Created with its full column list, including sequence_order, tout_uid and
                // original_data_path, which is why later VisualSegment changes run only when
                // oldVersion > 5.
                db.execSQL("CREATE TABLE VisualSegment ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "data_path VARCHAR, " +
                        "thumbnail_data_path VARCHAR, " +
                        "width INTEGER, " +
                        "height INTEGER, " +
                        "rotation INTEGER, " +
                        "total_duration_ms INTEGER, " +
                        "trim_start_ms INTEGER, " +
                        "trim_duration_ms INTEGER, " +
                        "delete_state INTEGER DEFAULT 0," +
                        "sequence_order INTEGER, " +
                        "tout_uid VARCHAR DEFAULT unknown, " +
                        "original_data_path VARCHAR DEFAULT unknown" +
                        ")");
                // No break. Roll down the chain.
            case 6:
                if (newVersion <= 6) {
                    break;
                }
                // No break. Roll down the chain.
            case 7:
                if (newVersion <= 7) {
                    break;
                }
                // Drops the image cache table by its old name; versions 1 to 3 drop it in their
                // rebuild.
                db.execSQL("DROP TABLE IF EXISTS " + OLD_IMAGE_CACHE_TABLE_NAME);
                // No break. Roll down the chain.
            case 8:
                // A file at version 8 is not given _processing_strategy here, while files from 4
                // to 7 get both QueueItem columns.
                if (oldVersion != 8) {
                    db.execSQL("ALTER TABLE QueueItem ADD COLUMN _processing_strategy INTEGER DEFAULT 0");
                }
                db.execSQL("ALTER TABLE QueueItem ADD COLUMN _should_upload_to_s3 INTEGER DEFAULT 0");
                // No break. Roll down the chain.
            case 9:
                // Installs at version 4 or 5 got VisualSegment from case 5 with every column.
                if (oldVersion > 5) {
                    // For example, oldVersion 9 adds the column here, while oldVersion 4 skips it.
                    db.execSQL("ALTER TABLE VisualSegment ADD COLUMN sequence_order INTEGER DEFAULT 0");
                }
                // No break. Roll down the chain.
            case 10:
                // Custom image details for a Tout
                db.execSQL("ALTER TABLE Tout ADD COLUMN custom_image_provided INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE Tout ADD COLUMN custom_image_state VARCHAR");
                // No break. Roll down the chain.
            case 11:
                // Selected categories for a queue item
                db.execSQL("ALTER TABLE QueueItem ADD COLUMN _selected_categories VARCHAR");
                // No break. Roll down the chain.
            case 12:
                // IAB Categories
                db.execSQL("ALTER TABLE Tout ADD COLUMN iab_categories VARCHAR");
                // No break. Roll down the chain.
            case 13:
                // Multiple data paths for a queue item
                db.execSQL("ALTER TABLE QueueItem ADD COLUMN _data_paths TEXT");
                // No break. Roll down the chain.
            case 14:
                // Every stored version from 4 to 14 reaches this case, so each of them gets
                // TextOverlay.
                db.execSQL("CREATE TABLE TextOverlay ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "tout_id VARCHAR , " +
                        "heading VARCHAR, " +
                        "subtitle VARCHAR, " +
                        "start_time INTEGER, " +
                        "end_time INTEGER " +
                        ")");
                // Same check as in case 9, since files from 4 or 5 got tout_uid from the version 5
                // step.
                if (oldVersion > 5) {
                    db.execSQL("ALTER TABLE VisualSegment ADD COLUMN tout_uid VARCHAR DEFAULT 'unknown'");
                }
            // Case 14 has no break and continues here, so original_data_path is added after
            // tout_uid.
            case 15:
                if (oldVersion > 5) {
                    db.execSQL("ALTER TABLE VisualSegment ADD COLUMN original_data_path VARCHAR DEFAULT 'unknown'");
                }
        }
    }
}
