/*
 * Contract for turning a ProjectTout into one output video: process() returns a Result holding the
 * file path and pixel size, cancel() asks for a stop, and the nested factory picks the
 * implementation.
 */
package com.calrilin.composition.processor;

import android.content.Context;

import com.calrilin.composition.project.model.ProjectTout;

public interface ProjectToutProcessor {

    class Result {
        public String videoPath = null;
        public int videoWidth = 0;
        public int videoHeight = 0;
    }

    /**
     * 1280/720 is 16:9 as a float, about 1.7778; 640x360 keeps that same ratio.
     */
    public static final float TARGET_RATIO = (float)1280/(float)720;
    public static final int TARGET_WIDTH = 640;
    public static final int TARGET_HEIGHT = 360;

    public static class ProcessorFactory {

        public static ProjectToutProcessor createProcessor(Context context, ProjectTout projectTout) {

            // The type is fixed here, so every call returns a VideoProcessor2.
            ProcessorType type = ProcessorType.VIDEOPROCESSOR2;

            if(type == ProcessorType.VIDEOPROCESSOR) {
                return new VideoProcessor(context, projectTout);
            } else if(type == ProcessorType.VIDEOPROCESSOR2) {
                return new VideoProcessor2(context, projectTout);
            } else {
                throw new IllegalArgumentException("Unknown processor type");
            }
        }

        private ProcessorFactory() {}
    }

    public Result process();

    public enum ProcessorType {
        VIDEOPROCESSOR,
        VIDEOPROCESSOR2,
    }

    public void cancel();
}
