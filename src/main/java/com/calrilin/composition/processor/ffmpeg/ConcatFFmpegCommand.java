/*
 * Joins the files named in a concat list file into one video with ffmpeg's concat demuxer and
 * stream copy, setting output rate to 24 fps.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

public class ConcatFFmpegCommand extends FFmpegCommand {
    public ConcatFFmpegCommand(Context context, String filePathOfList, String finalVideoPath) {
        super(context);

        addCommandArg("-f");
        addCommandArg("concat");
        setInputFile(filePathOfList);
        addCommandArg("-c");
        addCommandArg("copy");

        setOutputFPS(24);
        setOutputFile(finalVideoPath);
    }

}
