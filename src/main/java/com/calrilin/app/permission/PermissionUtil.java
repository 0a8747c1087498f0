package com.calrilin.app.permission;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.calrilin.R;
import com.calrilin.app.activity.DeclinedPermissionsActivity;
import com.calrilin.core.util.Logger;

import java.util.ArrayList;

public class PermissionUtil {

    private static final String TAG = PermissionUtil.class.getSimpleName();


    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // An empty result array counts as not granted, so the method never returns true for
            // it.
            return false;
        }

        // The length check guarantees at least one pass, so this ends true only when every entry
        // is granted.
        boolean hasPermission = false;

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }else{
                hasPermission = true;
            }
        }
        return hasPermission;
    }


    /**
     * Opens DeclinedPermissionsActivity; the slide animation is only passed above API 15, since
     * ActivityOptions.makeCustomAnimation needs API 16.
     */
    public static void showTheIdiotNotGrantingCameraRelatedPermissionToAVideoProcessingAppThatWeNeedCameraPermissions(Activity activity){
        Intent intent = new Intent(activity, DeclinedPermissionsActivity.class);
        if (Build.VERSION.SDK_INT > 15) {
            Bundle bundle = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_from_right, R.anim.slide_out_from_left).toBundle();
            activity.startActivity(intent, bundle);
        }else{
            activity.startActivity(intent);
        }
    }

    /**
     * Below Android M this returns true without checking. Otherwise it stops and logs at the first
     * missing permission. An empty array returns true.
     */
    public static boolean checkIfPermissionsAlreadyGranted(Context ctx, String[] permissions ) {
        // Runtime permissions only exist from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(String p : permissions){
                if (ActivityCompat.checkSelfPermission(ctx, p)
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.v(TAG, p + " not granted");
                    return false;
                }
            }
            return true;
        }
        // Otherwise, permissions are automatically granted
        return true;
    }

    /**
     * Unlike checkIfPermissionsAlreadyGranted there is no SDK check here. Order and duplicates of
     * the input are kept, and the list is empty when all are granted.
     */
    public static ArrayList<String> listOfPermissionsToRequest(Context ctx, String[] permissions){
        ArrayList<String> notGranted = new ArrayList<>();
        // Collect the permissions that have not been granted yet.
        for(String p : permissions){
            if (ActivityCompat.checkSelfPermission(ctx, p)
                    != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(p);
            }
        }
        return notGranted;
    }
}
