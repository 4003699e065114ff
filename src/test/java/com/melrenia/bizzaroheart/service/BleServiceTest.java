/*
 * Drives BleService against Robolectric's Bluetooth shadows and a local stub HTTP server.
 * connectBand plays a band that offers the write, notify and PPG characteristics and then
 * connects. bandSends feeds a record to the GATT callback as a notification, and posted waits
 * until the stub server has received a body. The tests cover the timed setup order, the
 * target-step rules, the upload for each record type and the offline ECG timer, using ShadowLooper
 * to move the main-thread clock.
 */
package com.melrenia.bizzaroheart.service;

import static com.melrenia.bizzaroheart.service.MainLooper.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melrenia.bizzaroheart.bean.UserInfo;
import com.melrenia.bizzaroheart.tables.JsonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * The value written when notifications are enabled; writes of it mark the notify and PPG steps
     * within the setup order.
     */
    private static final byte[] NOTIFY_ON = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    private StubServer server;
    private SharedPreferences settings;
    private BleService service;
    private BluetoothGattService band;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, 0);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("bizzaroheart", Context.MODE_PRIVATE);
        // This is the same preferences file DataStore uses, so it points BleService.post at the
        // stub server's port. commit writes at once, before the service reads the value.
        settings.edit().putString("server", "http://localhost:" + server.httpPort() + "/").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Starts the service with a band stored, then plays the band connecting. */
    private ShadowBluetoothGatt connectBand() {
        // With an address stored, onStartCommand connects instead of scanning, so
        // service.bluetoothGatt is set right after startCommand.
        settings.edit().putString("address", "00:11:22:33:44:55").commit();
        service = Robolectric.buildService(BleService.class).create().startCommand(0, 1).get();
        band = new BluetoothGattService(BleService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        band.addCharacteristic(new BluetoothGattCharacteristic(BleService.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt gatt = shadowOf(service.bluetoothGatt);
        for (UUID uuid : new UUID[] {BleService.NOTIFY_CHARACTERISTIC_UUID, BleService.PPG_CHARACTERISTIC_UUID}) {
            // Both notifying characteristics carry the client config descriptor that
            // enableCharacteristic writes, and allowCharacteristicNotification lets
            // setCharacteristicNotification succeed on the shadow.
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            band.addCharacteristic(notify);
            gatt.allowCharacteristicNotification(notify);
        }
        gatt.addDiscoverableService(band);
        // This triggers onConnectionStateChange, which starts discovery of the service added
        // above.
        shadowOf(service.bluetoothGatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private void bandSends(int... record) {
        byte[] value = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            // Each int is cut to its low byte, so 200 becomes 0xC8 and -2 becomes 0xFE; tests can
            // therefore give values as unsigned or signed.
            value[i] = (byte) record[i];
        }
        BluetoothGattCharacteristic notify = band.getCharacteristic(BleService.NOTIFY_CHARACTERISTIC_UUID);
        notify.setValue(value);
        // Calls the service's own callback directly, as the stack would for a notification, so
        // handleBandData runs on the test thread.
        shadowOf(service.bluetoothGatt).getGattCallback().onCharacteristicChanged(service.bluetoothGatt, notify);
    }

    private JSONObject posted(String path) throws Exception {
        // Waits through idleUntil until the stub server has recorded a post to the path, then
        // parses the first such body; post[0] is the path and post[1] the body.
        idleUntil(() -> server.posts.stream().anyMatch(post -> post[0].equals("/" + path)));
        return new JSONObject(server.posts.stream().filter(post -> post[0].equals("/" + path)).findFirst().get()[1]);
    }

    private List<Intent> broadcasts() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void connectingSetsTheBandUpInOrder() {
        // Of the parameters, only switchParam1 and switchParam9 are set, so the others read 0 and
        // the expected upload switch below is 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 4.
        settings.edit().putString("userInfo", "{\"height\":170,\"weight\":65,\"age\":30,\"gender\":1,\"targetStepsText\":\"8750\"}")
                .putString("sysKey", "key").putString("sysValue", "value")
                .putInt("uploadSwitchOne", 1).putInt("uploadSwitchTwo", 2).putInt("switchParam1", 3).putInt("switchParam9", 4).commit();
        ShadowBluetoothGatt gatt = connectBand();

        List<byte[]> written = new ArrayList<>();
        written.add(gatt.getLatestWrittenBytes());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // getLatestWrittenBytes returns the same array until the next write. Comparing references
        // every 100 ms over 2000 ms therefore records each distinct write once, while the setup
        // spans 0 to 1800 ms.
        for (int ms = 0; ms <= 2000; ms += 100) {
            if (gatt.getLatestWrittenBytes() != written.get(written.size() - 1)) {
                written.add(gatt.getLatestWrittenBytes());
            }
            looper.idleFor(Duration.ofMillis(100));
        }

        // Nine writes are expected: the notify descriptor, the seven commands from sync request to
        // upload switch, and finally the PPG descriptor.
        assertEquals(9, written.size());
        assertArrayEquals(NOTIFY_ON, written.get(0));
        assertArrayEquals(BleCommandBuilder.buildSyncRequest("sys", "key", "value"), written.get(1));
        // For the time command only the opcode is checked, because its payload depends on the
        // clock.
        assertEquals(BleCommandBuilder.TIME, written.get(2)[0]);
        assertArrayEquals(BleCommandBuilder.buildPersonalInfo(1, 24, 30, 1), written.get(3));
        assertArrayEquals(BleCommandBuilder.buildTargetSteps(8000), written.get(4));
        assertArrayEquals(BleCommandBuilder.buildLanguage(1), written.get(5));
        assertArrayEquals(BleCommandBuilder.buildCalibration(170, 65), written.get(6));
        assertArrayEquals(BleCommandBuilder.buildUploadSwitch(1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 4), written.get(7));
        assertArrayEquals(NOTIFY_ON, written.get(8));
        assertSame(band.getCharacteristic(BleService.PPG_CHARACTERISTIC_UUID), service.ppgCharacteristic);
    }

    @Test
    public void noTimeFollowsAFailedSyncRequest() {
        service = Robolectric.buildService(BleService.class).create().get();
        // The service was created without a start, so bluetoothGatt is null and the sync write
        // fails. A ZERO next-task time means nothing was queued after it.
        new SyncTimeRunnable(new BleService.BleServiceCommandPoster(service)).run();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void targetStepsAreDefaultedClampedAndRoundedDown() throws Exception {
        ShadowBluetoothGatt gatt = connectBand();
        SetTargetStepsRunnable setTargetSteps = new SetTargetStepsRunnable(new BleService.BleServiceCommandPoster(service));
        String[] texts = {null, "", "500", "60000", "8750"};
        // Null and empty text fall back to 8000, 500 is raised to StepLimits.minSteps, 60000 is
        // cut to maxSteps, and 8750 rounds down to 8000.
        int[] targets = {8000, 8000, 1000, 50000, 8000};
        for (int i = 0; i < texts.length; i++) {
            service.userInfo = JsonUtil.fromJson(new JSONObject().put("targetStepsText", texts[i]).toString(), UserInfo.class);
            setTargetSteps.run();
            assertArrayEquals(texts[i], BleCommandBuilder.buildTargetSteps(targets[i]), gatt.getLatestWrittenBytes());
        }
    }

    @Test
    public void healthDataIsUploadedAndSavedOnlyOnSuccess() throws Exception {
        connectBand();
        service.uploadDataJson = new JSONObject("{\"steps\":1}");
        // Called before any post, with result "0": nothing is stored and no broadcast is sent.
        new UploadDataCallback(service, service, null, null).onResponse(new JSONObject("{\"result\":\"0\"}"));
        assertNull(settings.getString("uploadData", null));
        assertTrue(broadcasts().isEmpty());

        // Bytes 1-4 are 0x00002710, so steps is 10000; byte 5 gives a heart rate of 72.
        bandSends(0x81, 0, 0, 0x27, 0x10, 72);
        JSONObject health = posted("upload/data");
        assertEquals(10000, health.getInt("steps"));
        assertEquals(72, health.getInt("heartRate"));
        // After the stub server's reply, the callback must store the exact body that was posted
        // and broadcast the success action.
        idleUntil(() -> settings.getString("uploadData", null) != null);
        assertEquals(health.toString(), settings.getString("uploadData", null));
        assertEquals("com.android.action_data_upload_success", broadcasts().get(0).getAction());
    }

    @Test
    public void errorSleepIsSentOneAtATime() throws Exception {
        connectBand();
        ErrorSleepUploadCallback callback = new ErrorSleepUploadCallback(service, service, null, null);
        // Any request object works as the pending marker. Both the response path and the error
        // path must clear it, and result "0" stores nothing.
        service.pendingErrorSleep = new StringRequest("x", null, null);
        callback.onResponse(new JSONObject("{\"result\":\"0\"}"));
        assertNull(service.pendingErrorSleep);
        service.pendingErrorSleep = new StringRequest("x", null, null);
        callback.onErrorResponse(new VolleyError());
        assertNull(service.pendingErrorSleep);
        assertNull(settings.getString("errorSleepData", null));

        // Start reads bytes 1-4 as 100 and end reads bytes 5-8 as 200, because 0xC8 is read as
        // part of an int, not as a signed byte.
        bandSends(0x82, 0, 0, 0, 100, 0, 0, 0, 200);
        assertNotNull(service.pendingErrorSleep);
        // This record arrives while the first upload is pending, so it is dropped: the single post
        // still carries 100 and 200.
        bandSends(0x82, 0, 0, 1, 0, 0, 0, 2, 0);
        JSONObject sleep = posted("upload/errorSleep");
        assertEquals(100, sleep.getInt("start"));
        assertEquals(200, sleep.getInt("end"));
        idleUntil(() -> service.pendingErrorSleep == null);
        assertEquals(sleep.toString(), settings.getString("errorSleepData", null));
        assertEquals(1, server.posts.size());
    }

    @Test
    public void offlineEcgIsPostedOnceTheBandFallsSilent() throws Exception {
        connectBand();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Samples arrive at 0, 900 and 1100 ms. The first record arms the tick for 1000 ms; the
        // later ones only add samples, because a tick is already queued.
        bandSends(0x83, 1, -2);
        looper.idleFor(Duration.ofMillis(900));
        bandSends(0x83, 3);
        looper.idleFor(Duration.ofMillis(200));
        bandSends(0x83, 4);
        looper.idleFor(Duration.ofMillis(1000));
        // By 2100 ms two ticks have run, each after new samples, so the count went from 30 to 28
        // and nothing was posted.
        assertEquals(28, service.offlineCountdown);
        assertTrue(server.posts.isEmpty());

        // No samples arrive in the next second, so the tick at 3000 ms posts all four in arrival
        // order and does not rearm.
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals("[1,-2,3,4]", posted("upload/offlineEcg").getJSONArray("samples").toString());
        assertFalse(service.offlineTimerHandler.hasMessages(1));
    }

    @Test
    public void offlineEcgStopsWhenTheCountRunsOut() throws Exception {
        connectBand();
        bandSends(0x83, 5);
        // Starting the count at 1, a single tick runs it out and ends the timer even though
        // samples arrived before that tick.
        service.offlineCountdown = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(service.offlineTimerHandler.hasMessages(1));
        assertEquals("[5]", posted("upload/offlineEcg").getJSONArray("samples").toString());
    }

    @Test
    public void offlineBloodPressureIsUploaded() throws Exception {
        connectBand();
        // Bytes 1 and 2 go straight to systolic and diastolic; 120 and 80 each fit in one unsigned
        // byte.
        bandSends(0x84, 120, 80);
        JSONObject pressure = posted("upload/offlineBloodPressure");
        assertEquals(120, pressure.getInt("systolic"));
        assertEquals(80, pressure.getInt("diastolic"));
    }
}
