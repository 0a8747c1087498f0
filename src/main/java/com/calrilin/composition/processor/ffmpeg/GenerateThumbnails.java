package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

public class GenerateThumbnails extends FFmpegCommand{
	public GenerateThumbnails(Context context, String strVideoFile, int iTotalVideoTime ) {
		super(context);
		
        setInputFile(strVideoFile);
        addCommandArg("-r");
        int tbpersecond = 8; 
        // The rate is computed in floating point; a total time below one second is
        // treated as one second.
        double thumbrate = (double) tbpersecond / Math.max(iTotalVideoTime, 1);
        addCommandArg(String.valueOf(thumbrate));
        
        FFmpegFilter thumbnailsFilter = new FFmpegFilter();
	}

}
