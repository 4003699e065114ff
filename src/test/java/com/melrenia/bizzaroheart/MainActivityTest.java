/*
 * Checks the start-up sequence with Robolectric. setup() runs create, start and resume, so the
 * started intents must be BleService and then ChatService with foreground true, in that order,
 * followed by foreground false after pause. Both services are then created from those same intents
 * to exercise their start paths.
 */
package com.melrenia.bizzaroheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.melrenia.bizzaroheart.service.BleService;
import com.melrenia.bizzaroheart.service.ChatService;
import com.melrenia.bizzaroheart.tables.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's start: Robolectric launches MainActivity as Android does, then creates the services
 * from the intents it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startAsksForPermissionsAndStartsTheServices() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Only the request code is checked, not which permissions were asked for.
        assertEquals(PermissionHelper.REQUEST_ALL, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // getNextStartedService hands out the started intents in order, each once, so this order
        // mirrors onCreate followed by onResume.
        Intent ble = app.getNextStartedService();
        assertEquals(BleService.class.getName(), ble.getComponent().getClassName());
        Intent resumed = app.getNextStartedService();
        assertEquals(ChatService.class.getName(), resumed.getComponent().getClassName());
        assertTrue(resumed.getBooleanExtra("foreground", false));

        controller.pause();
        assertFalse(app.getNextStartedService().getBooleanExtra("foreground", true));

        // With no band stored yet, the band service looks for one.
        Robolectric.buildService(BleService.class, ble).create().startCommand(0, 1);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        Robolectric.buildService(ChatService.class, resumed).create().startCommand(0, 1);
    }
}
