/*
 * Creates a new ProjectTout for a context and returns null instead of throwing when construction
 * fails, after logging the failure to Crashlytics and the app log.
 */
package com.calrilin.composition.project;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.calrilin.composition.project.model.ProjectTout;
import com.calrilin.core.util.Logger;

public class ProjectToutManager extends Object{

    private static final String TAG = ProjectToutManager.class.getSimpleName();

    public static ProjectTout createNewProject(Context pContext){
        ProjectTout projectTout = null;
        // Every exception from the constructor is swallowed here, so callers must check the result
        // for null.
        try{
            projectTout = new ProjectTout(pContext);
        }catch (Exception e){
            Crashlytics.logException(e);
            Logger.e(TAG, "Failed to create a project tout!", e);
        }
        return projectTout;
    }


}
