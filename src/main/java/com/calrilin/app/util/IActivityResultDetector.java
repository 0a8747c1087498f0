package com.calrilin.app.util;

/**
 * Defines constant request codes for implementing the proper activity results used in composition mode and
 * capture mode
 *
 */
public interface IActivityResultDetector {

    /**
     * Indicates the intent is from the login screen
     */
    public static final int RESULT_FROM_LOGIN = 100;

    /**
     * Indicates the intent is from the submit screen
     */
    public static final int RESULT_FROM_SUBMIT = 101;

    /**
     * Indicates the intent is from the external gallery
     */
    public static final int RESULT_FROM_GALLERY = 200;

    /**
     * Indicates the intent is from the external camera
     */
    public static final int RESULT_FROM_CAMERA = 201;

    /**
     * Indicates the intent is from the trimmer used in capture mode
     */
    public static final int RESULT_FROM_TRIMMER = 202;

    /**
     * Indicates the intent is from the trimmer used in composition mode
     */
    public static final int RESULT_FROM_TRIMMER_FROM_COMPOSITION = 203;

    /**
     * Indicates the intent is from the text overlay experience
     */
    public static final int RESULT_FROM_TEXT_OVERLAY = 204;

}
