/*
 * Exposes a bundled raw font resource through ShellCommand under the name roboto_bold with version
 * 1; unlike FFmpegCommand it adds no ffmpeg arguments.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

import com.calrilin.R;
import com.calrilin.core.shellcommand.ShellCommand;

public class CopyTextoverlay extends ShellCommand {

    private static final String NAME = "roboto_bold";
    private static final int VERSION = 1;

    public CopyTextoverlay(Context context) throws IllegalStateException {
        super(context, NAME);
    }

    @Override
    public int getRawResourceId() {

        return R.raw.roboto_boldv1;
    }

    @Override
    protected int getVersion() {
        return VERSION;
    }

}
