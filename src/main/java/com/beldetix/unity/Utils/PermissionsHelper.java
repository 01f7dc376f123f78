/*
 * Checks and requests runtime permissions through one context, which must be an Activity.
 */
package com.beldetix.unity.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionsHelper {
    private Context mContext;
    private Activity mActivity;
    public PermissionsHelper(Context c){
        mContext = c;
        // The cast throws ClassCastException when the context is not an Activity.
        mActivity = (Activity)mContext;
    }

    public boolean CheckForPermission(String self_permission){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (mContext.checkSelfPermission(self_permission) == PackageManager.PERMISSION_GRANTED);
        }
        // Only reached below API 23, where this comparison is always true, so the permission
        // counts as granted.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public void RequestPermission(String self_permission){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1024 identifies this request in the activity's permission result
            // callback; below API 23 nothing is requested.
            mActivity.requestPermissions(new String[]{self_permission}, 1024);
        }
    }
}
