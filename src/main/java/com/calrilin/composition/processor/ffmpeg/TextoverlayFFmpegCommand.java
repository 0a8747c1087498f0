/*
 * Burns captions into a video. For each overlay it adds a half-transparent black bar and up to two
 * text lines, shown only between the overlay's start and end seconds, in a font file under the
 * app's files directory. Each overlay becomes its own -vf argument.
 */
package com.calrilin.composition.processor.ffmpeg;

import android.content.Context;

import com.calrilin.app.util.ToutUtil;
import com.calrilin.provider.model.TextOverlay;

import java.util.List;

public class TextoverlayFFmpegCommand extends FFmpegCommand {

    public TextoverlayFFmpegCommand(Context c, List<TextOverlay> overlayTextList, String inputFile,
            String outputFile) {
        super(c);

        int overlaySize = overlayTextList.size();
        // Returns with only the base prefix when the list is empty and the input is null; an empty
        // list with an input still yields a copy command.
        if (overlaySize <= 0 && inputFile == null) {
            return;
        }
        setInputFile(inputFile);

        String fontFilePath = "fontfile=" + c.getFilesDir() + "/shellcommand/roboto_boldv1";
        for (TextOverlay item : overlayTextList) {
            FFmpegFilter filter = new FFmpegFilter();

            // Times are cut to whole seconds by integer division, so 2500 ms and 7999 ms give
            // between(t,2,7).
            int startTime = (int)(item.getStartTime() / 1000L);
            int endTime = (int)(item.getEndTime() / 1000L);
            String enable = "enable='between(t," + startTime + "," + endTime + ")'";
            // FFmpegFilter sorts keys, so drawbox renders ahead of the drawtext entries and the
            // bar is drawn beneath the text.
            filter.addFFmpegFilter("drawbox", enable + ":y=ih-ih/4" +":color=black@0.25:width=iw:height=66:t=max");
            if (item.getHeading() != null){
                String strHeading =  item.getHeading();
                strHeading = ToutUtil.escapeSpecialCharacters(strHeading);
                filter.addFFmpegFilter("drawtext ",
                enable + ":"+ fontFilePath + ":y=h-h/4+12:x=20:expansion=none:text="  + strHeading +":fontcolor=white@1.0:fontsize=18");
            }

            if(item.getSubtitle() != null){
                String strSubTitle = item.getSubtitle();
                strSubTitle = ToutUtil.escapeSpecialCharacters(strSubTitle);
                filter.addFFmpegFilter("drawtext",
                enable + ":" + fontFilePath + ":y=h-h/4+36:x=20:expansion=none:text=" + strSubTitle +":fontcolor=white@1.0:fontsize=15");
            }
            setFilter(filter);
        }
        setAudioCodec("copy");
        setOutputFile(outputFile);
    }
}
