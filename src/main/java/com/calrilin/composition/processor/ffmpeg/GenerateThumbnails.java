package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

public class GenerateThumbnails extends FFmpegCommand{
	public GenerateThumbnails(Context context, String strVideoFile, int iTotalVideoTime ) {
		super(context);
		
        setInputFile(strVideoFile);
        addCommandArg("-r");
        int tbpersecond = 8; 
        // This is integer division: 8/3 gives 2, any time above 8 gives 0, and 0 throws
        // ArithmeticException.
        int thumbrate = tbpersecond / iTotalVideoTime;
        addCommand(thumbrate);
        
        FFmpegFilter thumbnailsFilter = new FFmpegFilter();
	}

}
