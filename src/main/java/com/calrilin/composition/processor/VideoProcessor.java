/*
 * Turns each segment of a ProjectTout into a 16:9 clip at TARGET_WIDTH x TARGET_HEIGHT and joins
 * the clips into the project's final video. process() reads each segment's rotation, computes a
 * centred 16:9 crop, runs one FFmpeg pass that rotates, crops and scales, and records the output
 * in a concat list. combine() then writes that list to a file and runs the FFmpeg concat step. A
 * cancel flag is checked between steps, and any exception ends in a null Result. The crop, scale
 * and rotate helpers each run a single FFmpeg step and fall back to the input path on failure, as
 * the combined pass does.
 */
package com.calrilin.composition.processor;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.calrilin.composition.processor.ffmpeg.ConcatFFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.CropFFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.FFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.GetInfoFFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.ProcessFFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.RotateFFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.ScaleFFmpegCommand;
import com.calrilin.composition.project.model.ProjectSegment;
import com.calrilin.composition.project.model.ProjectTout;
import com.calrilin.core.storage.file.ToutFile;
import com.calrilin.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoProcessor implements ProjectToutProcessor {

    /**
     * Holds lines in the FFmpeg concat list format, one "file 'path'" per segment; it belongs to
     * the instance and is never cleared, so a second process() call appends after the first run's
     * entries.
     */
    private final StringBuilder mConcatList = new StringBuilder();
    private ProjectTout mProjectTout = null;
    private Context mContext = null;
    /**
     * Set by cancel() and read only between steps; this class does not pass it to the FFmpeg
     * commands, so a command that is already running finishes before the next check sees the flag.
     */
    private AtomicBoolean mCanceled;

    /**
     * Evaluated once at class load; below API 17, orientation is read through FFmpeg instead of
     * MediaMetadataRetriever.
     */
    private static boolean mCompatMode = (Build.VERSION.SDK_INT < 17);

    /**
     * Device models, matched against Build.MODEL, that take the FFmpeg orientation path even on
     * API 17 and later.
     */
    private static final List<String> FORCE_COMPAT_MODE_LIST = new ArrayList<String>() {{
        add("SAMSUNG-SGH-I337");
    }};

    protected VideoProcessor(Context context, ProjectTout projectTout) {
        mContext = context;
        mProjectTout = projectTout;
        mCanceled = new AtomicBoolean(false);
    }

    @Override
    public void cancel() {
        mCanceled.set(true);
    }

    @Override
    public Result process() {

        // The finally block nulls this Result unless a final video path was set, so callers get
        // null on cancel, on any exception before combine succeeds, or when the concat step fails.
        Result result = new Result();

        try {

            // Each cancel check throws InterruptedException, which the catch below absorbs, so
            // cancellation shows up only as a null return.
            if(mCanceled.get()) {
                throw new InterruptedException("Video Processor was interrupted: 1");
            }

            // Only processed outputs are collected; when processing fails the segment keeps its
            // original path, which is never added here and so never deleted.
            List<String> mDeletePaths = new ArrayList<String>();

            for(ProjectSegment segment: mProjectTout.getSegments()) {

                if(mCanceled.get()) {
                    throw new InterruptedException("Video Processor was interrupted: 2");
                }

                int videoOrientation = getVideoOrientation(mContext, segment.getDataPath());

                int frameWidth = segment.getVideoWidth();
                int frameHeight = segment.getVideoHeight();

                Logger.i("VideoProcessor", String.format(Locale.US, "frameWidth: %d frameHeight: %d", frameWidth, frameHeight));

                Pair<Integer, Integer> cropResolution = calculateLargestCroppableResolution(frameWidth, frameHeight);
                int cropWidth = cropResolution.first;
                int cropHeight = cropResolution.second;
                // Halving the leftover centres the crop window. A 1440x1080 frame gives a 1440x810
                // crop at offset 0,135.
                int leftOverWidth = (frameWidth - cropWidth) / 2;
                int leftOverHeight = (frameHeight - cropHeight) / 2;

                if(mCanceled.get()) {
                    throw new InterruptedException("Video Processor was interrupted: 2");
                }

                String originalPath = segment.getDataPath();
                // The segment's data path is replaced in place with the processed file, or left
                // unchanged if the FFmpeg pass failed, and the concat list uses whichever path
                // results.
                segment.setDataPath(process(segment.getDataPath(), videoOrientation, cropWidth, cropHeight, leftOverWidth, leftOverHeight, TARGET_WIDTH, TARGET_HEIGHT));
                mConcatList.append("file '").append(segment.getDataPath()).append("'\n");
                if(!segment.getDataPath().equals(originalPath)) {
                    mDeletePaths.add(segment.getDataPath());
                }

            }

            if(mCanceled.get()) {
                throw new InterruptedException("Video Processor was interrupted: 3");
            }

            // Temporary segment files are removed only after the concat succeeds; on failure they
            // stay on disk.
            if(combine(mConcatList)) {

                result.videoPath = mProjectTout.getFinalVideoFile().getAbsolutePath();

                for(String file: mDeletePaths) {
                    File f = new File(file);
                    try {
                        // File.delete signals failure by returning false, and that result is
                        // ignored here.
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                MediaMetadataRetriever ret = new MediaMetadataRetriever();
                try {
                    ret.setDataSource(result.videoPath);
                    String h = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String w = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                    // Width is parsed first. If either metadata value is missing or not numeric,
                    // the NumberFormatException is caught below, but the path is already set, so
                    // the Result is returned with 0 for any dimension not yet parsed.
                    result.videoWidth = Integer.valueOf(w);
                    result.videoHeight = Integer.valueOf(h);
                } finally {
                    ret.release();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(TextUtils.isEmpty(result.videoPath)) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Runs one ProcessFFmpegCommand that applies rotation, crop and scale together, and returns
     * the new file's path, or inFile when the command fails. Elapsed time is logged in whole
     * seconds by integer division, so a 2500 ms run logs 2.
     */
    private String process(String inFile, int rotation, int cropWidth, int cropHeight, int cropX, int cropY, int scaleWidth, int scaleHeight) throws IOException, InterruptedException {

        String outFile = mProjectTout.createNewProjectFile("processed-segment-" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        FFmpegCommand ffmpeg = new ProcessFFmpegCommand(mContext, inFile, rotation, cropWidth, cropHeight, cropX, cropY, scaleWidth, scaleHeight, outFile);

        String ret = inFile;

        long start = System.currentTimeMillis();
        boolean success = ffmpeg.run();
        long end = System.currentTimeMillis();

        int seconds = (int)((end - start) / 1000);

        StringBuilder debugLog = new StringBuilder();
        debugLog.append("] Processing '").append(outFile).append("' ");
        if(success) {
            ret = outFile;
            debugLog.append(String.format(" successful in %3d seconds", seconds));
        } else {
            debugLog.append(String.format(" failed after %3d seconds", seconds));
        }
        debugLog.append("\n");
        debugLog.append("]-> Crop Resolution: ").append(cropWidth).append("x").append(cropHeight).append("\n");
        debugLog.append("]-> Crop Offset: ").append(cropX).append(",").append(cropY).append("\n");
        debugLog.append("]-> Scale Resolution: ").append(scaleWidth).append("x").append(scaleHeight).append("\n");
        debugLog.append("]-> Rotate: ").append(rotation).append("\n");

        Logger.i("VideoProcessor", debugLog.toString());

        return ret;
    }

    /**
     * Runs CropFFmpegCommand with the four coordinates into a fresh timestamped project file, and
     * returns that path on success or inFile otherwise, so a failed step passes its input through.
     */
    private String crop(String inFile, int x1, int y1, int x2, int y2) throws IOException, InterruptedException {

        String outFile = mProjectTout.createNewProjectFile("cropped-segment-" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        FFmpegCommand ffmpeg = new CropFFmpegCommand(mContext, inFile, outFile, x1, y1, x2, y2);

        String ret = inFile;
        boolean success = ffmpeg.run();

        Logger.i("VideoProcessor", "Crop :: (" + inFile + " | " + x1 + " | " + y1 + " | " + x2 + " | " + y2 + ") :: " + success);

        if(success) {
            ret = outFile;
        }
        return ret;
    }

    // Largest 16:9 size no bigger than the frame, stepping down from the frame width
    private Pair<Integer, Integer> calculateLargestCroppableResolution(int frameWidth, int frameHeight) {
        // The scale step then brings the crop down to TARGET_WIDTH x TARGET_HEIGHT. Steps of 9 in
        // height keep the pair on the 16:9 grid.
        int newWidth = frameWidth;
        while(newWidth > frameWidth) {
            newWidth -= 16;
        }
        // Height follows from the width at 16:9, and the int cast truncates it toward zero.
        int newHeight = (int)(newWidth / TARGET_RATIO);
        // Example: a 1920x1000 frame gives a starting height of 1080, which steps down by 9 nine
        // times to 999.
        while(newHeight > frameHeight) {
            newHeight -= 9;
        }
        // Width is derived again from the reduced height, so 999 gives 1776 and the crop is
        // 1776x999.
        newWidth = (int)(newHeight * TARGET_RATIO);

        Logger.i("VideoProcessor", "Calculated Resolution\n\tActual Size :: ("+frameWidth+"x"+frameHeight+")\n\tTarget Size :: ("+TARGET_WIDTH+"x"+TARGET_HEIGHT+")\n\tCalculated Size :: ("+newWidth+"x"+newHeight+")\n");

        return new Pair<Integer, Integer>(newWidth, newHeight);
    }

    /**
     * Runs ScaleFFmpegCommand to TARGET_WIDTH x TARGET_HEIGHT into a new timestamped project file,
     * and returns that path or, on failure, inFile.
     */
    private String scale(String inFile) throws IOException, InterruptedException {

        String outFile = mProjectTout.createNewProjectFile("scaled-segment-" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        FFmpegCommand ffmpeg = new ScaleFFmpegCommand(mContext, inFile, outFile, TARGET_WIDTH, TARGET_HEIGHT);

        String ret = inFile;
        boolean success = ffmpeg.run();

        Logger.i("VideoProcessor", "Scale :: (" + inFile + ") :: " + success);

        if(success) {
            ret = outFile;
        }
        return ret;
    }

    /**
     * Follows the same pattern with RotateFFmpegCommand, passing rotationHint through unchanged.
     */
    private String rotate(String inFile, int rotationHint) throws IOException, InterruptedException {

        String outFile = mProjectTout.createNewProjectFile("rotated-segment-" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        FFmpegCommand ffmpeg = new RotateFFmpegCommand(mContext, inFile, outFile, rotationHint);

        String ret = inFile;
        boolean success = ffmpeg.run();

        Logger.i("VideoProcessor", "Rotate :: (" + inFile + " | " + rotationHint + ") :: " + success);

        if(success) {
            ret = outFile;
        }
        return ret;
    }

    private boolean combine(StringBuilder concatList) throws IOException, InterruptedException {

        // The list goes into concat-list.txt in the project as bytes in the platform default
        // charset, and the concat command then writes straight to the project's final video file.
        ToutFile concatFile = mProjectTout.createNewProjectFile("concat-list.txt");
        concatFile.write(concatList.toString().getBytes());

        FFmpegCommand ffmpeg = new ConcatFFmpegCommand(mContext, concatFile.getAbsolutePath(), mProjectTout.getFinalVideoFile().getAbsolutePath());
        boolean success = ffmpeg.run();

        Logger.i("VideoProcessor", "Combine :: " + success);
        // process() relies on this value alone to decide whether to set the path, delete the
        // temporary files and read the dimensions.
        return success;
    }

    /**
     * Returns the rotation value stored for the video, or 0 for a null path, for a missing or
     * unparsable value, or when FFmpeg reports -1.
     */
    public static int getVideoOrientation(Context context, String videoFilePath) throws IOException, InterruptedException {
        int orientation = 0;
        if (videoFilePath != null) {

            Logger.i("VideoProcessor", "getVideoOrientation(" + videoFilePath + ")");

            videoFilePath = videoFilePath.replace("file://", "");

            if (!mCompatMode && !FORCE_COMPAT_MODE_LIST.contains(Build.MODEL)) {
                Logger.i("VideoProcessor", "getVideoOrientation('"+videoFilePath+"')#API 17+ Path");

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                String orientation2;
                try {
                    mediaMetadataRetriever.setDataSource(videoFilePath);
                    orientation2 = mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                } finally {
                    // Released in finally so the retriever is freed even if setDataSource throws;
                    // that exception still reaches the caller, where process() catches it.
                    mediaMetadataRetriever.release();
                }
                try {
                    // A null or non-numeric value makes parseInt throw, and the catch keeps
                    // orientation at 0.
                    orientation = Integer.parseInt(orientation2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.i("VideoProcessor", "getVideoOrientation('"+videoFilePath+"')#API 15 and 16 Path");
                GetInfoFFmpegCommand rotationFFmpegCommand = new GetInfoFFmpegCommand(context, videoFilePath);
                rotationFFmpegCommand.run();
                orientation = rotationFFmpegCommand.getRotation();
                // A -1 from getRotation becomes 0, matching the default of the retriever path.
                if (orientation == -1) {
                    orientation = 0;
                }
            }
            Logger.i("VideoProcessor", "Calculated Orientation: " + orientation);
        }
        return orientation;
    }


}
