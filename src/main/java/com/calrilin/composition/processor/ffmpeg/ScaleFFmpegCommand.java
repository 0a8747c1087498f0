/*
 * Rescales a video to the given width and height with a scale filter such as "-vf scale=640:360",
 * copying audio, after resetting arguments to the -threads/-y prefix.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

public class ScaleFFmpegCommand extends FFmpegCommand {

    public ScaleFFmpegCommand(Context c, String srcPath, String destinationPath, int targetWidth, int targetHeight) {
        super(c);
        clearCommandArgs();
        setInputFile(srcPath);
        FFmpegFilter scaleFilter = new FFmpegFilter();
        scaleFilter.addFFmpegFilter("scale", String.valueOf(targetWidth) + ":" + targetHeight);
        setFilter(scaleFilter);

        setQScale(0);
        setAudioCodec("copy");
        setOutputFile(destinationPath);
    }
}
