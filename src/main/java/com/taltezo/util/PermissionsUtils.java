/*
 * Keeps one shared instance that checks runtime permissions on an activity and requests them under
 * the fixed code 100, holding one result listener until the answer comes back through
 * onRequestPermissionsResult.
 */
package com.taltezo.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Checks and requests runtime permissions.
 */
public class PermissionsUtils {

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }

    private static PermissionsUtils permissionsUtils;
    private final int mRequestCode = 100;
    private IPermissionsResult mPermissionsResult;

    /**
     * Created on first use; every caller shares this instance, so a later request replaces the
     * listener of one still waiting.
     */
    public static PermissionsUtils getInstance() {
        if (permissionsUtils == null) {
            permissionsUtils = new PermissionsUtils();
        }
        return permissionsUtils;
    }

    /**
     * True only when every permission is granted; an empty array gives true.
     */
    public boolean chekPermissions(Activity context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        mPermissionsResult = permissionsResult;
        context.requestPermissions(permissions, mRequestCode);
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        // Answers under another request code, or before any request, are ignored.
        if (requestCode != mRequestCode || mPermissionsResult == null) {
            return;
        }
        // Any denial forbids; an empty grantResults, as an interrupted request gives, passes.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                mPermissionsResult.forbitPermissons();
                return;
            }
        }
        mPermissionsResult.passPermissons();
    }
}
