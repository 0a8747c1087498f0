/*
 * Builds one ffmpeg pass that crops the input, optionally rotates it by 90, 180 or 270 degrees,
 * and scales it, passing audio through unchanged. The filter chain is written as a literal string
 * rather than built with FFmpegFilter, whose sorted keys would put scale before transpose instead
 * of keeping the crop, rotate, scale order.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class ProcessFFmpegCommand extends FFmpegCommand{

    public ProcessFFmpegCommand(Context c, String srcPath, int rotation, int cropWidth, int cropHeight,
                                int cropX, int cropY, int scaleWidth, int scaleHeight, String destinationPath) {
        super(c);
        setInputFile(srcPath);

        String evenRotationFilter = null;
        String oddRotationFilter = null;
        String rotationFilter = null;
        boolean isOddRotation = false;
        // Rotations other than 90, 180 and 270 leave rotationFilter null, and only crop and scale
        // are applied.
        switch (rotation) {
            case 90:
                isOddRotation = true;
                // transpose=1 turns the frame 90 degrees clockwise and transpose=2 turns it 90
                // degrees counter-clockwise.
                oddRotationFilter = String.format(Locale.US, "transpose=%d", RotateFFmpegCommand.TRANSPOSITION_90_CW);
                rotationFilter = oddRotationFilter;
                break;
            case 270:
                isOddRotation = true;
                oddRotationFilter = String.format(Locale.US, "transpose=%d", RotateFFmpegCommand.TRANSPOSITION_90_CCW);
                rotationFilter = oddRotationFilter;
                break;
            case 180:
                isOddRotation = false;
                evenRotationFilter = "hflip,vflip";
                rotationFilter = evenRotationFilter;
                break;
        }

        String videoFilter;
        if (!TextUtils.isEmpty(rotationFilter)) {
            if (isOddRotation) {
                // For quarter turns the crop runs before the transpose, in the source frame, so
                // width with height and x with y are swapped: a 720x1280 crop at (100, 0) becomes
                // crop=1280:720:0:100 on the source.
                videoFilter = String.format(Locale.US, "crop=%d:%d:%d:%d,%s,scale=%d:%d",
                        cropHeight, cropWidth, cropY, cropX,
                        rotationFilter,
                        scaleWidth, scaleHeight);
            } else {
                // For 180, the crop runs before the flips, in the unrotated frame.
                videoFilter = String.format(Locale.US, "crop=%d:%d:%d:%d,%s,scale=%d:%d",
                        cropWidth, cropHeight, cropX, cropY,
                        rotationFilter,
                        scaleWidth, scaleHeight);
            }
        } else {
            videoFilter = String.format(Locale.US, "crop=%d:%d:%d:%d,scale=%d:%d",
                    cropWidth, cropHeight, cropX, cropY,
                    scaleWidth, scaleHeight);
        }
        addCommandArg("-vf");
        addCommandArg(videoFilter);

        setQScale(0);
        // -acodec copy passes the audio through without re-encoding.
        setAudioCodec("copy");

        setOutputFile(destinationPath);
    }
}
