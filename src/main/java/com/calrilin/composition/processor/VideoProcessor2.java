/*
 * Turns a project's recorded segments into one 640x360 video by building FFmpeg argument lists and
 * running them. A single segment is scaled, rotated, trimmed and optionally captioned into a new
 * project file. Several segments are each processed the same way, written to a concat list and
 * joined into the tout's final video file. When the tout asks for it, a further pass burns the
 * tout-level text overlays into whatever file the first stage produced. Each run goes through
 * executeCommand, which counts a step as successful only when its output file is non-empty.
 */
package com.calrilin.composition.processor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.calrilin.app.util.MediaUtil;
import com.calrilin.app.util.TimeUtil;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.composition.processor.ffmpeg.ConcatFFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.CopyTextoverlay;
import com.calrilin.composition.processor.ffmpeg.FFmpegCommand;
import com.calrilin.composition.processor.ffmpeg.TextoverlayFFmpegCommand;
import com.calrilin.composition.project.model.ProjectSegment;
import com.calrilin.composition.project.model.ProjectTout;
import com.calrilin.core.storage.file.ToutFile;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.model.TextOverlay;
import com.calrilin.provider.model.VisualSegment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoProcessor2 implements ProjectToutProcessor {

    private static final String TAG = VideoProcessor2.class.getSimpleName();

    /**
     * Tag used for every Crashlytics breadcrumb written when a command produces no video.
     */
    private static final String ERROR_PROCESSING = "ERROR_PROCESSING";

    private final Context mContext;

    /**
     * Supplies the segments, creates new project files and gives the final output path; every
     * processing step reads from it.
     */
    private final ProjectTout mProjectTout;

    protected VideoProcessor2(Context context, ProjectTout projectTout) {
        mContext = context;
        mProjectTout = projectTout;
    }

    @Override
    public Result process() {
        // Stays null when there are no segments or when a step fails, so callers must treat null
        // as failure.
        Result processResult = null;
        if (mProjectTout != null && mProjectTout.getSegments() != null) {
            if (mProjectTout.getSegments().size() == 1) {
                Logger.i(TAG, "Trying to process a single segment tout");
                processResult = processSingleSegment(mProjectTout.getSegments().get(0));
            } else if (mProjectTout.getSegments().size() > 1) {
                Logger.i(TAG, "Trying to process a multiple segment tout");
                processResult = processMultipleSegments(mProjectTout.getSegments());
            } else {
                Logger.i(TAG, "There were no segments to process");
            }
        } else {
            Logger.i(TAG, "There is nothing to process");
        }
        // The overlay pass replaces the first-stage result outright, so a failed overlay run turns
        // an otherwise successful result into null.
        if(processResult != null && mProjectTout.hasTextOverlays() && mProjectTout.isTextoverlayProcessingRequired()){
            Logger.v(TAG,"The tout has text overlays and sending "+processResult.videoPath);
            processResult = addTextOverlayToTheFinalVideo(mProjectTout.getTextOverlay(),processResult.videoPath);
        }
        return processResult;
    }

    @Override
    public void cancel() {
        // Running FFmpeg commands cannot be stopped from here; the call only logs.
        Logger.e(TAG, "Will not cancel.");
    }

    /**
     * Returns null only when the source cannot be copied into a cache file; an FFmpeg failure
     * still yields a result that points at the unprocessed segment.
     */
    private Result processSingleSegment(ProjectSegment segment) {

        File dataFile = new File(segment.getDataPath());
        // A missing data file is restored from the original video before FFmpeg reads it, and the
        // segment's data path is updated to the copy.
        if (!dataFile.exists()) {
            // Copy the original video file to a cache file.
            final String copiedVideoToCacheFile = MediaUtil.copyOriginalVideoFileToACacheFile(mContext, segment.getOriginalVideoPath());
            if (copiedVideoToCacheFile == null) {
                return null;
            }
            segment.setDataPath(copiedVideoToCacheFile);
        }

        String newVideoFilePath = createNewVideoFile();
        final FFmpegCommand command = new FFmpegCommand(mContext, getFFmpegCommand(segment, newVideoFilePath));
        if(!executeCommand(command, newVideoFilePath)){
            newVideoFilePath = null;
        }
        final Result result = new Result();
        result.videoPath = newVideoFilePath;
        // executeCommand failing nulls the path above, which selects this fallback branch.
        if (TextUtils.isEmpty(newVideoFilePath)) {
            // Fall back to the unprocessed segment.
            Logger.e(TAG, "Failed to process a single segment!");
            // The fallback keeps the source's own dimensions, because no scaling to 640x360 took
            // place.
            result.videoPath = segment.getDataPath();
            result.videoHeight = segment.getVideoHeight();
            result.videoWidth = segment.getVideoWidth();
        } else {
            // Matches the fixed 640x360 frame that getFFmpegCommand scales and pads every segment
            // to.
            result.videoHeight = 360;
            result.videoWidth = 640;
        }
        return result;
    }

    private Result processMultipleSegments(List<ProjectSegment> segmentList) {
        boolean shouldCancel = false;
        final StringBuilder concatList = new StringBuilder();
        // Iterates the tout's own segment list and stops at the first failure, so files already
        // produced for earlier segments are left in place.
        for (ProjectSegment segment : mProjectTout.getSegments()) {
            final String processedSegmentForConcat = processSegment(segment);
            if (TextUtils.isEmpty(processedSegmentForConcat)) {
                Logger.e(TAG, "Failed to process multiple segments!");
                shouldCancel = true;
                break;
            }
            // Builds one concat-demuxer entry per segment; two segments give "file '/a.mp4'\nfile
            // '/b.mp4'\n". Every entry was normalized to 640x360 first, so all inputs share one
            // frame size.
            concatList.append("file '");
            concatList.append(processedSegmentForConcat);
            concatList.append("'\n");
        }
        if (shouldCancel) {
            return null;
        } else {
            boolean processSuccessful = false;
            try {
                processSuccessful = combine(concatList);
            } catch (IOException | InterruptedException e) {
                // An I/O or interrupt error leaves processSuccessful false, which leads to the
                // null return below.
                e.printStackTrace();
            }
            if (processSuccessful) {
                final Result result = new Result();
                result.videoPath = mProjectTout.getFinalVideoFile().getAbsolutePath();
                result.videoHeight = 360;
                result.videoWidth = 640;
                return result;
            } else {
                Logger.e(TAG, "Failed to combine multiple segments!");
                return null;
            }
        }
    }

    /**
     * Writes the list, runs the concat command into the tout's final video file, and then deletes
     * the list whether or not the join worked. If the write throws, the exception propagates and
     * no command runs.
     */
    private boolean combine(StringBuilder concatListText) throws IOException, InterruptedException {
        // Write a file with the concat list and send it to FFmpeg.
        final ToutFile concatListFile = mProjectTout.createNewProjectFile("concat-list.txt");
        concatListFile.write(concatListText.toString().getBytes());
        final String outputPath = mProjectTout.getFinalVideoFile().getAbsolutePath();
        final FFmpegCommand concatCommand = new ConcatFFmpegCommand(mContext, concatListFile.getAbsolutePath(), outputPath);
        boolean success = executeCommand(concatCommand, outputPath);
        concatListFile.delete();
        return success;
    }

    private String processSegment(ProjectSegment segment) {

        // Same cache-restore step as processSingleSegment, but here a failed FFmpeg run returns
        // null instead of falling back to the raw file.
        File dataFile = new File(segment.getDataPath());
        String newVideoFilePath = null;
        if (!dataFile.exists()) {

            Logger.v("Testing", "The file segment is null " + segment.getDataPath());

            // Copy the original video file to a cache file.
            final String copiedVideoToCacheFile = MediaUtil.copyOriginalVideoFileToACacheFile(mContext, segment.getOriginalVideoPath());
            if (copiedVideoToCacheFile == null) {
                return null;
            }
            segment.setDataPath(copiedVideoToCacheFile);
        }

        Logger.i(TAG, String.format(Locale.US, "Processing segment width=%d height=%d rotation=%d duration=%d",
            segment.getVideoWidth(), segment.getVideoHeight(), segment.getRotation(), segment.getDuration()));

        newVideoFilePath = createNewVideoFile();
        final FFmpegCommand command = new FFmpegCommand(mContext, getFFmpegCommand(segment, newVideoFilePath));
        Logger.v(TAG, "The command to execute is " + command.toString());
        if (!executeCommand(command, newVideoFilePath)) {
            return null;
        }
        return newVideoFilePath;
    }


    /**
     * Builds the argument list -i input, -vf filters, optional rotate reset and trim, audio copy,
     * output. Returns null when either argument is null.
     */
    public String[] getFFmpegCommand(ProjectSegment segment, String newVideoFilePath){
        if(newVideoFilePath == null || segment == null ){
            return null;
        }

        final ArrayList<String> ffmpegCommands = new ArrayList<>();
        int sourceVideoWidth = segment.getVideoWidth();
        int sourceVideoHeight = segment.getVideoHeight();

        ffmpegCommands.add("-i");
        ffmpegCommands.add(segment.getDataPath());
        ffmpegCommands.add("-vf");

        final StringBuilder videoFilterCommand = new StringBuilder();
        final int rotation = segment.getRotation();

        // Rotation 0 and 180 scale and pad by aspect ratio. Rotation 90 and 270 scale the width to
        // 360, transpose, which swaps width and height, and then pad the result to 640 wide,
        // centred. Any other rotation value adds no scale filter.
        if(rotation == 0) {
            videoFilterCommand.append(getScalePadFilter(sourceVideoWidth,sourceVideoHeight, 640, 360));
        } else if(rotation == 180) {
            videoFilterCommand.append(getScalePadRotate180Filter(sourceVideoWidth, sourceVideoHeight, 640, 360));
        } else if(rotation == 90) {
            videoFilterCommand.append(String.format(Locale.US,
                    "scale=%d:-1,transpose=1,pad=%d:%d:(%d-iw)/2:0:black", 360, 640, 360, 640));
        } else if (rotation == 270) {
            videoFilterCommand.append(String.format(Locale.US,
                    "scale=%d:-1,transpose=2,pad=%d:%d:(%d-iw)/2:0:black", 360, 640, 360, 640));
        }

        // The overlay fragment begins with a comma, so it is chained after the scale/pad filter
        // inside the same -vf value.
        if(segment.getTextOverlay() != null){
            copyFontInPlace();
            videoFilterCommand.append(getTextOverlayCommand(segment.getTextOverlay()));
        }


        ffmpegCommands.add(videoFilterCommand.toString());

        // The filters already rotated the pixels, so the stream's rotation tag is reset to stop
        // players from rotating the video a second time.
        if(rotation != 0) {
            ffmpegCommands.add("-metadata:s:v:0");
            ffmpegCommands.add("rotate=0");
        }

        // -ss and -t come after the input, so they trim the output; TimeUtil converts the
        // millisecond start and length.
        if(segment.isTrimRequired()){
            ffmpegCommands.add("-ss");
            ffmpegCommands.add(TimeUtil.fromMillisecondsToISO8601(segment.getTrimStart()));
            ffmpegCommands.add("-t");
            ffmpegCommands.add(TimeUtil.fromMillisecondsToISO8601(segment.getTrimDuration()));
        }

        // Audio is passed through unchanged; only the video is re-encoded by the filters.
        ffmpegCommands.add("-acodec");
        ffmpegCommands.add("copy");
        ffmpegCommands.add(newVideoFilePath);
        return ffmpegCommands.toArray(new String[ffmpegCommands.size()]);
    }

    /**
     * Success is judged by the output file having a non-zero length, not by any exit status;
     * File.length() is 0 for a missing file. A null command, or any exception during the run,
     * returns false.
     */
    private boolean executeCommand(FFmpegCommand command, String newVideoFilePath) {

        boolean isVideoSentToNextStep = false;
        if (command != null) {
            try {
                command.run();

                File newVideoFile = new File(newVideoFilePath);
                if (newVideoFile.length() > 0) {
                    isVideoSentToNextStep = true;
                } else {
                    Logger.e(TAG, "The command did not output a video");
                }
                // FFmpeg's captured output is logged line by line whether or not the run
                // succeeded.
                final String output = command.getOutput();
                if (!TextUtils.isEmpty(output)) {
                    final String[] lines = output.split("\n");
                    for (String line : lines) {
                        Logger.i(TAG, line);
                    }
                }
                // On failure, records the command, segment count, duration and details of the
                // first text overlay as Crashlytics breadcrumbs before the exception below is
                // reported.
                if (!isVideoSentToNextStep) {
                    Crashlytics.log(Log.ERROR, ERROR_PROCESSING,"The command used is "+command.toString());
                    Crashlytics.log(Log.ERROR, ERROR_PROCESSING,"The number of segments are "+mProjectTout.getNumberOfSegments());
                    Crashlytics.log(Log.ERROR, ERROR_PROCESSING,"The duration of the tout is "+mProjectTout.getTotalTime());
                    if(mProjectTout.hasTextOverlays()){
                        Crashlytics.log(Log.ERROR, ERROR_PROCESSING,"The user added a textoverlay");
                        Crashlytics.log(Log.ERROR,ERROR_PROCESSING, "The length of the textoverlay is "+mProjectTout.getTextOverlay().get(0).getDuration());
                        Crashlytics.log(Log.ERROR,ERROR_PROCESSING,"The Textoverlay Heading is "+ mProjectTout.getTextOverlay().get(0).getHeading());
                        Crashlytics.log(Log.ERROR,ERROR_PROCESSING,"The Textoverlay SubHeading is "+mProjectTout.getTextOverlay().get(0).getSubtitle());
                    }
                    Crashlytics.log(Log.ERROR, ERROR_PROCESSING,output);


                    // Deliberately raises an exception so the logs above are reported.
                    VisualSegment segment = null;
                    try{
                        segment.getDataPath().replaceAll(".","j");
                    }catch (Exception e){
                        Crashlytics.logException(e);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Failed to execute the command.", e);
                isVideoSentToNextStep = false;
            }
        }
        return isVideoSentToNextStep;
    }

    /**
     * Names the file after the current time in milliseconds, for example
     * processed-segment-1700000000000.mp4, inside the project's file area.
     */
    private String createNewVideoFile() {
        long currentTime = System.currentTimeMillis();
        final ToutFile newProjectFile = mProjectTout.createNewProjectFile("processed-segment-" + currentTime + ".mp4");
        return newProjectFile.getAbsolutePath();
    }

    /**
     * Builds a plain scale/pad command without rotation, trim or overlay.
     */
    private FFmpegCommand createScaleCommand(String oldVideoFilePath, String newVideoFilePath, int srcWidth, int srcHeight, int destWidth, int destHeight) {
        return new FFmpegCommand(mContext, new String[]{
            "-i", oldVideoFilePath,
            "-vf", getScalePadFilter(srcWidth, srcHeight, destWidth, destHeight),
            "-acodec", "copy", newVideoFilePath
        });
    }

    /**
     * Same as the plain scale/pad command, with the trim start and length added as output options.
     */
    private FFmpegCommand createScaleCommand(String oldVideoFilePath, String newVideoFilePath, int srcWidth, int srcHeight, int destWidth, int destHeight, long trimStart, long trimDuration) {
        return new FFmpegCommand(mContext, new String[]{
            "-i", oldVideoFilePath,
            "-vf", getScalePadFilter(srcWidth, srcHeight, destWidth, destHeight),
            "-ss", TimeUtil.fromMillisecondsToISO8601(trimStart),
            "-t", TimeUtil.fromMillisecondsToISO8601(trimDuration),
            "-acodec", "copy", newVideoFilePath
        });
    }

    /**
     * Fits the input inside the output box without distortion. Example: 1440x1080 (1.33) is
     * narrower than 640x360 (1.78), so it is scaled to 480x360 and padded by 80 on each side. A
     * 2560x1080 input (2.37) is scaled to 640x270 and padded by 45 top and bottom. For 1920x1080,
     * both ratios are the correctly rounded float of 16/9, so they compare equal and a plain scale
     * is used.
     */
    public static String getScalePadFilter(int inWidth, int inHeight, int outWidth, int outHeight) {
        float inputAspectRatio = inWidth / (float) inHeight;
        float outputAspectRatio = outWidth / (float) outHeight;
        if (inputAspectRatio == outputAspectRatio) {
            return String.format(Locale.US, "scale=%d:%d", outWidth, outHeight);
        } else if (inputAspectRatio > outputAspectRatio) {
            return String.format(Locale.US, "scale=%d:-1,pad=%d:%d:0:(%d-ih)/2:black", outWidth, outWidth, outHeight, outHeight);
        } else {
            return String.format(Locale.US, "scale=-1:%d,pad=%d:%d:(%d-iw)/2:0:black", outHeight, outWidth, outHeight, outWidth);
        }
    }

    public static String getScalePadRotate180Filter(int inWidth, int inHeight, int outWidth, int outHeight) {
        String baseCommand = getScalePadFilter(inWidth, inHeight, outWidth, outHeight);
        // Flipping vertically and then horizontally turns the frame by 180 degrees after it has
        // been fitted.
        return baseCommand + ",vflip,hflip";
    }


    /**
     * Returns null when the list is null or when the run leaves no output; otherwise returns a
     * fresh project file at 640x360.
     */
    public Result addTextOverlayToTheFinalVideo(List<TextOverlay> textOverlayList, String inputVideoPath){

        Result result = null;
        if(textOverlayList != null){


            String newVideoFilePath = createNewVideoFile();

            // The overlay command's filters read the font from the app files directory, so the
            // font is put in place first.
            copyFontInPlace();

            TextoverlayFFmpegCommand command = new TextoverlayFFmpegCommand(mContext,textOverlayList,inputVideoPath,newVideoFilePath);

            if (!executeCommand(command, newVideoFilePath)) {
                newVideoFilePath = null;
            }
            if(!TextUtils.isEmpty(newVideoFilePath)){
                result = new Result();
                result.videoPath = newVideoFilePath;
                result.videoHeight = 360;
                result.videoWidth = 640;
            }
        }
        return result;
    }


    /**
     * Creating the command installs the font; a failure is only logged, so FFmpeg may then run
     * without the font file. The font is not a program, so the command is not run.
     */
    private void copyFontInPlace(){
        new CopyTextoverlay(mContext);
    }

    /**
     * Builds a comma-prefixed chain of a translucent box and up to two text lines, all shown only
     * between the start and end seconds.
     */
    private String getTextOverlayCommand(TextOverlay overlay){

        //These are in ms we need to output seconds.
        final int startTime = (int)(overlay.getStartTime()/1000);
        final int endTime = (int)(overlay.getEndTime() /1000);

        // Same font location that copyFontInPlace prepares before any overlay filter is used.
        String font = "fontfile=" + mContext.getFilesDir() + "/shellcommand/roboto_boldv1";

        String enableBetween = "enable='between(t,"+startTime+","+endTime+")'";

        StringBuilder textOverlayCommmand = new StringBuilder();

        // At the 360-pixel frame height, the box starts at y=270 and is 48 pixels tall; t=max
        // makes drawbox fill it.
        textOverlayCommmand.append(",drawbox="+enableBetween+":y=ih-ih/4:color=black@0.25:width=iw:height=48:t=max");

        if(overlay.getHeading() != null){
            // Text is escaped by ToutUtil before being embedded in the filter string.
            String testHeading = ToutUtil.escapeSpecialCharacters(overlay.getHeading());
            // The heading sits 12 pixels into the box (y=282 at height 360), and the subtitle
            // below sits 28 pixels in (y=298).
            textOverlayCommmand.append(",drawtext="+enableBetween+":"+font+":y=h-h/4+12:x=20:text="+testHeading+":fontcolor=white@1.0:fontsize=12");
        }

        if(overlay.getSubtitle() != null){
            String testSubHeading = ToutUtil.escapeSpecialCharacters(overlay.getSubtitle());
            textOverlayCommmand.append(",drawtext="+enableBetween+":"+font+":y=h-h/4+28:x=20:text="+testSubHeading+":fontcolor=white@1.0:fontsize=10");
        }
        return textOverlayCommmand.toString();
    }


}
