/*
 * Tests each PermissionHelper request method under Robolectric. With its whole group granted, the
 * method must return true and request nothing. With one permission denied, it must return false
 * and request the full group, in order, under its own request code. check does both steps on a
 * fresh activity.
 */
package com.melrenia.bizzaroheart.tables;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    @Test
    public void eachGroupPassesWhenGrantedAndRequestsItsOwnCodeWhenDenied() {
        check(PermissionHelper::requestLocationPermission, PermissionHelper.REQUEST_LOCATION,
                ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        check(PermissionHelper::requestStoragePermission, PermissionHelper.REQUEST_STORAGE,
                READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        check(PermissionHelper::requestCameraPermission, PermissionHelper.REQUEST_CAMERA, CAMERA);
        check(PermissionHelper::requestAccountsPermission, PermissionHelper.REQUEST_ACCOUNTS, GET_ACCOUNTS);
        check(PermissionHelper::requestPhonePermission, PermissionHelper.REQUEST_PHONE,
                READ_PHONE_STATE, CALL_PHONE, USE_SIP);
        // SDK 35 is past the install-packages group's cut-off of 26, so it is checked too.
        check(PermissionHelper::requestInstallPackagesPermission, PermissionHelper.REQUEST_INSTALL_PACKAGES,
                REQUEST_INSTALL_PACKAGES);
        // requestAllPermissions is expected to request every group in this order, plus
        // WRITE_CONTACTS, but not REQUEST_INSTALL_PACKAGES.
        check(PermissionHelper::requestAllPermissions, PermissionHelper.REQUEST_ALL,
                ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
                READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
                CAMERA, WRITE_CONTACTS, GET_ACCOUNTS,
                READ_PHONE_STATE, CALL_PHONE, USE_SIP);
    }

    private static void check(Function<Activity, Boolean> request, int code, String... group) {
        // A new activity each time makes getLastRequestedPermission start at null, so only this
        // group's request can show up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Grants live on the shared application, so granting the whole group first undoes a denial
        // left behind by an earlier check call.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(group);
        assertTrue(request.apply(activity));
        assertNull(shadow.getLastRequestedPermission());

        // Denying only the last permission shows that one missing permission is enough to trigger
        // a request, and that the request still names the whole group.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(group[group.length - 1]);
        assertFalse(request.apply(activity));
        assertEquals(code, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(group, shadow.getLastRequestedPermission().requestedPermissions);
    }
}
