/*
 * Rotates a video by 90, 180 or 270 degrees with ffmpeg's transpose or flip filters and copies the
 * audio; any other angle adds no video filter. The TRANSPOSITION constants hold the transpose
 * filter's numeric modes, which ProcessFFmpegCommand also reads.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

public class RotateFFmpegCommand extends FFmpegCommand {
    public static final int DEFAULT_FPS = 30;

    // For rotation filter
    public static final int TRANSPOSITION_NONE = -1;
    public static final int TRANSPOSITION_90_CCW_AND_VFLIP = 0;
    public static final int TRANSPOSITION_90_CW = 1;
    public static final int TRANSPOSITION_90_CCW = 2;
    public static final int TRANSPOSITION_90_CW_AND_VFLIP = 3;
    public static final int TRANSPOSITION_180 = 4;

    public RotateFFmpegCommand(Context c, String srcPath, String destinationPath, int rotation) {
        super(c);
        setInputFile(srcPath);

        FFmpegFilter rotateFilter = new FFmpegFilter();
        switch (rotation) {
            case 90:
                rotateFilter.addFFmpegFilter("transpose", TRANSPOSITION_90_CW);
                break;
            case 270:
                rotateFilter.addFFmpegFilter("transpose", TRANSPOSITION_90_CCW);
                break;
            case 180:
                // A null value makes FFmpegFilter emit the key bare, giving "-vf hflip,vflip": two
                // chained flips that amount to a 180 degree turn.
                rotateFilter.addFFmpegFilter("hflip,vflip", null);
                break;
            default:
                rotateFilter = null;
                break;
        }
        if (rotateFilter != null) {
            setFilter(rotateFilter);
        }

        setQScale(0);
        setAudioCodec("copy");

        // -strict -2 lets ffmpeg use encoders it marks experimental.
        addCommandArg("-strict");
        addCommandArg("-2");
        setOutputFile(destinationPath);
    }
}
