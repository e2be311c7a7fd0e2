/*
 * Reports whether the app holds every permission it requests, reading the grant flags the package
 * manager keeps for its own package; REQUEST_INSTALL_PACKAGES is exempt, as it is granted through
 * a separate settings screen rather than at runtime.
 */
package nt.permission.checker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class CheckManager {
    public static boolean hasPermissions(Activity activity) {
        // Before Android 6.0, requested permissions are granted at install, so nothing needs
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        try {
            Context context = activity.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            int[] permissionFlags = packageInfo.requestedPermissionsFlags;
            // Flags without the REQUESTED_PERMISSION_GRANTED bit (2) mean the permission is not granted.
            for (int i = permissionFlags.length - 1; i >= 0; i--)
                if ((permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0 && !Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(packageInfo.requestedPermissions[i]))
                    return false;
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, this is treated as all permissions being
            // granted.
            return true;
        }
    }
}
