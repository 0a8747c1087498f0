/*
 * Cuts a segment from the source with stream copy, passing start and length through as ffmpeg time
 * strings; -ss and -t follow -i, so ffmpeg applies them to the output.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

public class TrimFFmpegCommand extends FFmpegCommand {

    public TrimFFmpegCommand(Context c, String srcPath, String destinationPath, String startTime, String duration) {
        super(c);
        setInputFile(srcPath);

        addCommandArg("-ss");
        addCommandArg(startTime);
        addCommandArg("-t");
        addCommandArg(duration);

        addCommandArg("-c");
        addCommandArg("copy");

        setOutputFile(destinationPath);
    }
}
