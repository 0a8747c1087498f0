/*
 * Holds the user on a screen explaining declined permissions until they are granted. The settings
 * button opens this app's system details page, and the exit button closes the task where the
 * platform allows it. Back is ignored until PermissionPolicy reports permissions as granted.
 */
package com.calrilin.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.calrilin.R;
import com.calrilin.app.permission.PermissionPolicy;
import com.calrilin.core.util.Logger;

public class DeclinedPermissionsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = DeclinedPermissionsActivity.class.getSimpleName();
    private Button settings;
    private Button exit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When permissions are already granted the activity is finished at once.
        if (PermissionPolicy.isPermissionsGranted()) {
            finish();
            Logger.v(TAG, "Permissions Returned in onCreate and  are finishing");
        }
        setContentView(R.layout.activity_permissions);
        settings = (Button) findViewById(R.id.permission_settings);
        settings.setOnClickListener(this);
        exit = (Button) findViewById(R.id.permission_exit);
        // On API 15 (ICE_CREAM_SANDWICH_MR1) the exit button is hidden and made unclickable,
        // because finishAffinity needs API 16.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            exit = (Button) findViewById(R.id.permission_exit);
            exit.setOnClickListener(this);
        } else {
            exit.setVisibility(View.INVISIBLE);
            exit.setClickable(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (PermissionPolicy.isPermissionsGranted()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.permission_settings: {
                // Package name used in the package: URI that opens this app's details page in the
                // system settings.
                String packageName = "com.calrilin";
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
                break;
            }
            case R.id.permission_exit: {
                // finishAffinity closes this activity and those below it in the same task; it is
                // called only above API 15.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    finishAffinity();
                }
            }
        }

    }
}
