package com.calrilin.app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.calrilin.ToutApplication;
import com.calrilin.core.storage.file.ToutCacheFile;
import com.calrilin.core.util.FileUtil;
import com.calrilin.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Media helpers: MediaStore look-ups, video thumbnails, copies of clips and images on disk.
 */
public class MediaUtil {

	private static final String TAG = MediaUtil.class.getSimpleName();

	/**
	 * The file path MediaStore holds for a content URI; null when it has none.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		return queryString(context, contentUri, MediaStore.Video.Media.DATA);
	}

	/**
	 * The duration in milliseconds MediaStore holds for a video URI; 0 when it has none.
	 */
	public static long getDurationFromURI(Context context, Uri contentUri) {
		String duration = queryString(context, contentUri, MediaStore.Video.Media.DURATION);
		return duration != null ? Long.parseLong(duration) : 0;
	}

	private static String queryString(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (RuntimeException e) {
			Logger.e(TAG, "Unable to read " + column + " of " + uri, e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies an original clip into the external cache, like a camera capture; returns the copy's
	 * path, or null when it could not be copied.
	 */
	public static String copyOriginalVideoFileToACacheFile(Context context, String originalVideoPath) {
		try {
			File source = new File(Uri.parse(originalVideoPath).getPath());
			File copy = new ToutCacheFile(context, String.format(Locale.US, "%d.mp4", System.currentTimeMillis()))
					.getFile();
			FileUtil.copyFile(source, copy);
			return copy.getAbsolutePath();
		} catch (Exception e) {
			Logger.e(TAG, "Unable to copy " + originalVideoPath, e);
			return null;
		}
	}

	/**
	 * Copies a processed video into the public Movies folder and has the media scanner add it to
	 * the gallery.
	 */
	public static void saveVideoToGallery(Context context, File video) {
		try {
			File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			movies.mkdirs();
			File copy = new File(movies, video.getName());
			FileUtil.copyFile(video, copy);
			MediaScannerConnection.scanFile(context, new String[] { copy.getAbsolutePath() },
					new String[] { "video/mp4" }, null);
		} catch (IOException e) {
			Logger.e(TAG, "Unable to save " + video + " to the gallery", e);
		}
	}

	/**
	 * Writes a frame of the video as <name>.jpg in the app's files directory and returns its file
	 * URI, or "" when no frame could be made.
	 */
	public static String generateVideoThumbnail(String name, Uri videoUri) {
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoUri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
		File file = frame != null
				? writeJpeg(frame, new File(ToutApplication.getContext().getFilesDir(), name + ".jpg")) : null;
		return file != null ? Uri.fromFile(file).toString() : "";
	}

	/**
	 * Writes a chosen thumbnail to the app's cache directory; null when it could not be written.
	 */
	public static File saveThumbnailToDisk(Bitmap bitmap) {
		return writeJpeg(bitmap,
				new File(ToutApplication.getContext().getCacheDir(), "thumbnail_" + System.currentTimeMillis() + ".jpg"));
	}

	private static File writeJpeg(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? file : null;
		} catch (IOException e) {
			Logger.e(TAG, "Unable to write " + file, e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.e(TAG, "Unable to close " + file, e);
				}
			}
		}
	}

	public static boolean isDeviceSamsung() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The rotation in degrees MediaStore holds for an image; -1 when it is unknown.
	 */
	public static int getImageOrientation(Uri imageUri, Context context) {
		String orientation = queryString(context, imageUri, MediaStore.Images.ImageColumns.ORIENTATION);
		return orientation != null ? Integer.parseInt(orientation) : -1;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
