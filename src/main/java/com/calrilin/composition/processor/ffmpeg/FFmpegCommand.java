/*
 * Builds and runs ffmpeg command lines through ShellCommand, with the binary taken from a raw
 * resource. Each constructor resets the argument list to a fixed prefix of thread count and
 * overwrite flag. Subclasses then append input, options and output in ffmpeg's order through the
 * chaining setters. FFmpegFilter collects name/value filter pairs and renders them as one
 * comma-separated -vf string. run() starts the process, reads its output and maps the exit code to
 * a boolean, and the boolean overload routes to it, so an override of run() covers both entry
 * points.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calrilin.R;
import com.calrilin.core.shellcommand.ShellCommand;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs the bundled ffmpeg binary as a shell command.
 */
public class FFmpegCommand extends ShellCommand {

    /**
     * One more than the core count, so 4 cores give "-threads 5"; it is fixed once, when the class
     * loads.
     */
    protected static final int mThreadCount = Runtime.getRuntime().availableProcessors() + 1;

    protected final class FFmpegFilter {
        /**
         * TreeMap keeps keys sorted, so filters render alphabetically rather than in insertion
         * order, and adding an existing key replaces its value.
         */
        private Map<String, String> mFFmpegFilterMap = new TreeMap<String, String>();;

        public FFmpegFilter() {

        }

        public void addFFmpegFilter(String key, String value) {
            mFFmpegFilterMap.put(key, value);
        }

        public void addFFmpegFilter(String key, int value) {
            String stringValue = String.valueOf(value);
            addFFmpegFilter(key, stringValue);
        }

        @Override
        public String toString() {
            // A null value renders the bare key, so {crop=640:480:0:0, hflip,vflip=null} gives
            // "crop=640:480:0:0,hflip,vflip"; every entry is followed by a comma, and the step
            // below strips the last one.
            StringBuilder sb = new StringBuilder("");
            for (String key : mFFmpegFilterMap.keySet()) {
                String value = mFFmpegFilterMap.get(key);
                if (value == null) {
                    sb.append(key);
                } else {
                    sb.append(key);
                    sb.append("=");
                    sb.append(mFFmpegFilterMap.get(key));
                }
                sb.append(",");
            }

            String ret = sb.toString().trim();
            if (ret.length() > 0) {
                // remove the trailing ","
                ret = ret.substring(0, ret.length() - 1);
            }

            return ret;
        }

    }

    public FFmpegCommand(Context c) {
        super(c, "ffmpeg");

        // The CPU set defaults to {"0"}, and the stored preference is read only on API 11 and up;
        // each entry must parse as an integer or Integer.valueOf throws.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        Set<String> cpuSet = new HashSet<String>();
        cpuSet.add("0");
        if (Build.VERSION.SDK_INT >= 11) {
            cpuSet = preferences.getStringSet("cpu_affinity", cpuSet);
        }
        // Puts a '1' at each listed CPU index below 16 and skips larger ones, then reverses so CPU
        // 0 is the rightmost character: {0,2} gives "0000000000000101".
        StringBuilder cpuSpec = new StringBuilder("0000000000000000");
        for (String cpu : cpuSet) {
            int n = Integer.valueOf(cpu);
            if (n < cpuSpec.length())
                cpuSpec.setCharAt(n, '1');
        }
        cpuSpec.reverse();

        // Starts the argument list with the shared -threads/-y prefix.
        clearCommandArgs();
    }

    /**
     * Initial arguments are appended after the -threads/-y prefix.
     */
    public FFmpegCommand(Context c, String[] initialArgs) {
        this(c);
        for (String arg : initialArgs) {
            addCommandArg(arg);
        }
    }

    public FFmpegCommand(Context c, List<String> initialArgs) {
        this(c);
        for (String arg : initialArgs) {
            addCommandArg(arg);
        }
    }

    /**
     * Final, so subclasses cannot change the prefix added during construction; calling it later
     * drops every argument added so far, including the input.
     */
    @Override
    public final FFmpegCommand clearCommandArgs() {
        super.clearCommandArgs();

        // Every FFmpeg command will need to be threaded
        addCommandArg("-threads");
        addCommandArg(mThreadCount + "");

        // -y lets ffmpeg overwrite an existing output file instead of prompting.
        addCommandArg("-y");
        return this;
    }

    /**
     * Adds the input file argument; skipped when the path is null or empty.
     *
     * @param filePath The full path of the input file that will be evaluated
     * @return this command
     */
    public final FFmpegCommand setInputFile(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            addCommandArg("-i");
            addCommandArg(filePath);
        }
        return this;
    }

    /**
     * The path is added with no flag, which ffmpeg reads as the output file; options placed before
     * it apply to that output, so this call comes after all output options. A null or empty path
     * adds nothing.
     */
    public final FFmpegCommand setOutputFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            addCommandArg(filePath);
        }
        return this;
    }

    /**
     * Final, so callers using the ShellCommand overload still reach run(), which subclasses may
     * override.
     */
    @Override
    public final boolean run(boolean respectPriority) throws IOException, InterruptedException {
        // The flag is ignored.
        return run();
    }

    @Override
    public boolean run() throws IOException, InterruptedException {
        // Starts the process through the base class with the priority flag off, then reads its
        // output before blocking on the exit code.
        boolean ret = super.run(false);
        Process process = getProcess();
        getOutput();
        int result = process.waitFor();
        // Exit code 0 forces true and -1 forces false; any other code keeps the value super.run
        // returned.
        switch (result) {
            case -1:
                ret = false;
                break;
            case 0:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Adds a video filter (-vf) argument.
     *
     * @param filters the filters to apply
     * @return this command
     */
    public final FFmpegCommand setFilter(FFmpegFilter filters) {
        // The filters become a single -vf value; calling this twice adds two separate -vf options.
        addCommandArg("-vf");
        addCommandArg(filters.toString());
        return this;
    }

    /**
     * Set the FPS of the output file
     */
    public final FFmpegCommand setOutputFPS(int fps) {
        addCommandArg("-r");
        addCommandArg(fps);
        return this;
    }

    public final FFmpegCommand setQScale(int qScale) {
        addCommandArg("-qscale");
        addCommandArg(qScale);
        return this;
    }

    public final FFmpegCommand setAudioCodec(String audioCodec) {
        addCommandArg("-acodec");
        addCommandArg(audioCodec);
        return this;
    }

    public final FFmpegCommand setLogLevel(String logLevel) {
        addCommandArg("-loglevel");
        addCommandArg(logLevel);
        return this;
    }

    @Override
    public int getRawResourceId() {
        return R.raw.ffmpeg;
    }

    @Override
    final protected int getVersion() {
        return 3;
    }
}
