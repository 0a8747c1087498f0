/*
 * Crops a video with ffmpeg's crop filter in width:height:x:y order and copies the audio; for
 * example 640x480 at (10, 20) gives "-vf crop=640:480:10:20".
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

import java.util.Locale;

public class CropFFmpegCommand extends FFmpegCommand {

    public CropFFmpegCommand(Context c, String srcPath, String destinationPath, int width, int height, int x, int y) {
        super(c);
        setInputFile(srcPath);

        FFmpegFilter cropFilter = new FFmpegFilter();
        cropFilter.addFFmpegFilter("crop",
                String.format(Locale.US, "%d:%d:%d:%d", width, height, x, y));
        setFilter(cropFilter);

        setQScale(0);
        setAudioCodec("copy");

        setOutputFile(destinationPath);
    }
}
