package com.melrenia.bizzaroheart.tables;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/**
 * Each request method returns true only when every permission in its group is already granted, or
 * the device predates runtime checks. Otherwise it starts an asynchronous request tagged with its
 * code and returns false. False therefore means the answer is still pending, not that it was
 * refused. The outcome arrives later through the activity's permission result callback, carrying
 * the same code.
 */
public class PermissionHelper {
    /**
     * Permission codes
     */
    public static final int REQUEST_LOCATION = 101;
    /**
     * These codes are what the result callback receives, so each one must stay distinct from the
     * others.
     */
    public static final int REQUEST_STORAGE = 102;
    public static final int REQUEST_CAMERA = 103;
    public static final int REQUEST_ACCOUNTS = 104;
    public static final int REQUEST_PHONE = 105;
    public static final int REQUEST_INSTALL_PACKAGES = 106;
    public static final int REQUEST_ALL = 107;


    /**
     * Permission values
     */

    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    private static String[] accountsPermissions = {
            Manifest.permission.GET_ACCOUNTS
    };

    private static String[] phonePermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.USE_SIP
    };

    private static String[] installPermissions = {
            Manifest.permission.REQUEST_INSTALL_PACKAGES
    };

    /**
     * This list adds WRITE_CONTACTS, which no single-group method asks for. It leaves out
     * REQUEST_INSTALL_PACKAGES, so granting everything here does not cover that request.
     */
    private static String[] allPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,

            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,

            Manifest.permission.CAMERA,

            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,

            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.USE_SIP
    };

    public static boolean requestLocationPermission(Activity activity) {
        // Activity.checkSelfPermission exists only from API 23, so this guard also keeps the loop
        // from calling it on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no runtime permission checks before API 23
        }

        int isAllowed = 0;
        for (int i = 0; i < locationPermissions.length; ++i) {
            isAllowed += activity.checkSelfPermission(locationPermissions[i]);
            // granted is 0 and denied is -1, so any denial makes the sum nonzero
        }

        if (isAllowed != 0) {
            // The whole group is requested again, including permissions that were already granted.
            // A single denial among the three phone permissions, for example, prompts for all
            // three.
            ActivityCompat.requestPermissions(activity, locationPermissions, REQUEST_LOCATION);
            return false;
        }

        return true;
    }

    public static boolean requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no runtime permission checks before API 23
        }

        int isAllowed = 0;
        for(int i = 0; i < storagePermissions.length; ++i) {
            isAllowed += activity.checkSelfPermission(storagePermissions[i]);
            // granted is 0 and denied is -1, so any denial makes the sum nonzero
        }

        if (isAllowed != 0) {
            ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_STORAGE);
            return false;
        }

        return true;
    }

    public static boolean requestCameraPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no runtime permission checks before API 23
        }

        int isAllowed = 0;
        for(int i = 0; i < cameraPermissions.length; ++i) {
            isAllowed += activity.checkSelfPermission(cameraPermissions[i]);
            // granted is 0 and denied is -1, so any denial makes the sum nonzero
        }

        if (isAllowed != 0) {
            ActivityCompat.requestPermissions(activity, cameraPermissions, REQUEST_CAMERA);
            return false;
        }

        return true;
    }

    public static boolean requestAccountsPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no runtime permission checks before API 23
        }

        int isAllowed = 0;
        for(int i = 0; i < accountsPermissions.length; ++i) {
            isAllowed += activity.checkSelfPermission(accountsPermissions[i]);
            // granted is 0 and denied is -1, so any denial makes the sum nonzero
        }

        if (isAllowed != 0) {
            ActivityCompat.requestPermissions(activity, accountsPermissions, REQUEST_ACCOUNTS);
            return false;
        }

        return true;
    }

    public static boolean requestPhonePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no runtime permission checks before API 23
        }

        int isAllowed = 0;
        for(int i = 0; i < phonePermissions.length; ++i) {
            isAllowed += activity.checkSelfPermission(phonePermissions[i]);
            // granted is 0 and denied is -1, so any denial makes the sum nonzero
        }

        if (isAllowed != 0) {
            ActivityCompat.requestPermissions(activity, phonePermissions, REQUEST_PHONE);
            return false;
        }

        return true;
    }

    public static boolean requestInstallPackagesPermission(Activity activity) {
        // This group uses a higher cutoff than the others, API 26 instead of 23, so devices on API
        // 23 to 25 return true without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true; // no runtime permission checks before API 26
        }

        int isAllowed = 0;
        for(int i = 0; i < installPermissions.length; ++i) {
            isAllowed += activity.checkSelfPermission(installPermissions[i]);
        }
        // granted is 0 and denied is -1, so any denial makes the sum nonzero

        if (isAllowed != 0) {
            ActivityCompat.requestPermissions(activity, installPermissions, REQUEST_INSTALL_PACKAGES);
            return false;
        }

        return true;
    }

    public static boolean requestAllPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no runtime permission checks before API 23
        }

        int isAllowed = 0;
        for(int i = 0; i < allPermissions.length; ++i) {
            isAllowed += activity.checkSelfPermission(allPermissions[i]);
        }
        // granted is 0 and denied is -1, so any denial makes the sum nonzero

        if (isAllowed != 0) {
            ActivityCompat.requestPermissions(activity, allPermissions, REQUEST_ALL);
            return false;
        }

        return true;
    }
}
