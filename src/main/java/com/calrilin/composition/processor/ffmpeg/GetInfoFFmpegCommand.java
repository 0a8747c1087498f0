/*
 * Probes a media file by running ffmpeg on the input with the ffmetadata format, then scans the
 * captured text for duration, video resolution and rotation. run() runs the command first and
 * parses afterwards. The getters therefore return UNASSIGNED (-1) until run() has completed, and
 * also for any value whose line is missing or fails to parse.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

import com.calrilin.app.util.TimeUtil;
import com.calrilin.core.util.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

public class GetInfoFFmpegCommand extends FFmpegCommand {

    private static final String TAG = GetInfoFFmpegCommand.class.getSimpleName();

    public static final int UNASSIGNED = -1;
    private int mDuration = UNASSIGNED;
    private int mVideoWidth = UNASSIGNED;
    private int mVideoHeight = UNASSIGNED;
    private int mRotation = UNASSIGNED;

    public GetInfoFFmpegCommand(Context c, String srcPath) {
        super(c);

        // Set the input file
        setInputFile(srcPath);
        // No output file is added after -f ffmetadata.
        addCommandArg("-f");
        addCommandArg("ffmetadata");
    }

    @Override
    public boolean run() throws IOException, InterruptedException {
        boolean value = super.run();
        parseOutput();

        return value;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getRotation() {
        return mRotation;
    }

    private void parseOutput() {
        String result = getOutput();
        if (result != null && result.length() > 0) {
            String[] lines = result.split("\n");
            for (String line : lines) {
                if (line == null)
                    continue;
                // Each line is trimmed and lowercased, so the prefix checks below match in lower
                // case.
                line = line.trim().toLowerCase();
                if (line.startsWith("duration")) {
                    // Splits on a single space or a comma: "duration: 00:01:02.50, start: 0.0"
                    // gives index 1 "00:01:02.50", which is passed to TimeUtil.
                    String[] durationHash = line.split(" |,");
                    try {
                        mDuration = TimeUtil.fromISO8601ToMilliseconds(durationHash[1]);
                    } catch (ParseException e) {
                        Logger.e(TAG, "failed ot parse duration");
                    }
                }

                // first stream is the video stream; its third comma-separated part holds WxH
                if (line.startsWith("stream #0:0")) {
                    // For "stream #0:0: video: h264, yuv420p, 1280x720 [sar 1:1], 30 fps", part 2
                    // is " 1280x720 [sar 1:1]"; with fewer than three parts the whole line is
                    // split on x instead.
                    String[] resHash = line.split(",");
                    if (resHash.length > 2)
                        line = resHash[2];

                    line = line.trim();
                    // Splitting "1280x720 [sar 1:1]" on x gives "1280" for the width and "720 [sar
                    // 1:1]", whose first space-separated token "720" becomes the height.
                    resHash = line.split("x");

                    if (resHash.length > 1) {

                        // A non-numeric width or height throws NumberFormatException, which is
                        // caught and logged here.
                        try {
                            mVideoWidth = Integer.parseInt(resHash[0]);
                            String widthHeight = resHash[1];
                            resHash = widthHeight.split(" ");
                            if (resHash.length > 0) {
                                widthHeight = resHash[0].trim();
                                mVideoHeight = Integer.parseInt(widthHeight);
                            }
                        } catch (NumberFormatException e) {
                            Logger.e(TAG, "failed to parse resolution");
                        }
                    }
                }

                // The check runs on line as it stands after the resolution step; "rotate : 90"
                // splits on the colon to give 90, and the break ends the scan at the first
                // rotation that parses.
                if (line.startsWith("rotate")) {
                    String[] rotateHash = line.split(":");
                    if (rotateHash != null && rotateHash.length > 1) {
                        try {
                            String rotation = rotateHash[1].trim();
                            mRotation = Integer.parseInt(rotation);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        Logger.i(TAG, String.format(Locale.US, "duration: %d width: %d height: %d rotation: %d", mDuration,
                mVideoWidth, mVideoHeight, mRotation));
    }
}
