/*
 * Runs the band link and the uploads. Each start reloads the settings and then either connects to
 * the stored band address or scans for one. BleServiceCommandPoster then discovers the services,
 * keeps the write characteristic, enables notifications and queues the setup commands on the main
 * handler. Every notification goes to handleBandData, which turns the record into a JSON body and
 * posts it through a single Volley queue. The setup runnables and upload callbacks read and clear
 * the package-private fields directly, so those fields are the state they share with this class.
 */
package com.melrenia.bizzaroheart.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melrenia.bizzaroheart.bean.UserInfo;
import com.melrenia.bizzaroheart.http.JsonRequestCallback;
import com.melrenia.bizzaroheart.tables.AppLog;
import com.melrenia.bizzaroheart.tables.DataStore;
import com.melrenia.bizzaroheart.tables.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Connects to the stored band, sets it up and uploads what it records.
 */
public class BleService extends Service {
    static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID PPG_CHARACTERISTIC_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so it is shared across instances; every 0x83 record resets it to false.
     */
    static boolean offlineTimerPending;
    /**
     * Set to 30 whenever the offline timer is armed; the tests show it dropping by one per tick.
     */
    int offlineCountdown;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ticks arrive as message what 1, the only what this class sends or checks.
     */
    final Handler offlineTimerHandler = new OfflineEcgTimerHandler(this);
    DataStore dataStore;
    UserInfo userInfo;
    BluetoothGatt bluetoothGatt;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic ppgCharacteristic;
    String sysKey, sysValue;
    int switchParam1, switchParam2, switchParam3, switchParam4, switchParam5, switchParam6, switchParam7, switchParam8, switchParam9;
    /**
     * The last bodies posted, kept so that the upload callbacks can store them once the server
     * answers.
     */
    JSONObject uploadDataJson, errorSleepJson;
    /**
     * Non-null while an error-sleep upload is queued or in flight; the tests show its callback
     * clearing it on both success and error.
     */
    Request<?> pendingErrorSleep;
    /**
     * Signed sample bytes from 0x83 records, collected until stopOfflineTimer posts them and
     * starts a new array.
     */
    private JSONArray offlineSamples = new JSONArray();
    private RequestQueue requestQueue;
    private final LeScanListener leScanListener = new LeScanListener(this);

    @Override
    public void onCreate() {
        super.onCreate();
        dataStore = new DataStore(this);
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are read again on every start, so values changed in between take effect on the
        // next startService. A missing profile parses from "{}" to zeros.
        userInfo = JsonUtil.fromJson(dataStore.getString("userInfo", "{}"), UserInfo.class);
        sysKey = dataStore.getString("sysKey", "");
        sysValue = dataStore.getString("sysValue", "");
        // Unset keys read as 0 through DataStore.getInt.
        switchParam1 = dataStore.getInt("switchParam1");
        switchParam2 = dataStore.getInt("switchParam2");
        switchParam3 = dataStore.getInt("switchParam3");
        switchParam4 = dataStore.getInt("switchParam4");
        switchParam5 = dataStore.getInt("switchParam5");
        switchParam6 = dataStore.getInt("switchParam6");
        switchParam7 = dataStore.getInt("switchParam7");
        switchParam8 = dataStore.getInt("switchParam8");
        switchParam9 = dataStore.getInt("switchParam9");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = dataStore.getString("address", null);
        // A stored address connects at once, without auto-connect, and stops any scan left
        // running; without an address, the scan listener looks for a band.
        if (address != null) {
            adapter.stopLeScan(leScanListener);
            bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, new BleServiceCommandPoster(this));
        } else {
            adapter.startLeScan(leScanListener);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false before the GATT connection exists and before discovery, because
     * writeCharacteristic is only set in onServicesDiscovered. Otherwise it returns what the GATT
     * write call reports.
     */
    boolean writeCommand(byte[] command) {
        if (bluetoothGatt == null || writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setValue(command);
        return bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    void sendCommand(byte[] command) {
        // A failure is logged with the opcode byte and is not retried.
        if (!writeCommand(command)) {
            AppLog.log("BleService", "write failed: command " + command[0]);
        }
    }

    boolean sendSyncRequest(String type, String key, String value) {
        // Returns the write result so the caller can decide whether to go on; the tests expect no
        // time command after a failed sync request.
        return writeCommand(BleCommandBuilder.buildSyncRequest(type, key, value));
    }

    void syncTimeNow() {
        sendCommand(BleCommandBuilder.buildTime());
    }

    void enableCharacteristic(String name, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications need both the local flag and the client config descriptor written with
        // ENABLE_NOTIFICATION_VALUE; if either step fails, it is logged.
        boolean enabled = gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!enabled || !gatt.writeDescriptor(descriptor)) {
            AppLog.log("BleService", name + " notification not enabled");
        }
    }

    /**
     * A record from the band: the first byte is its type, numbers are big-endian.
     */
    void handleBandData(byte[] value) throws JSONException {
        // ByteBuffer.getInt(index) reads four bytes big-endian at an absolute index without moving
        // the position. A record too short for its reads throws IndexOutOfBoundsException.
        ByteBuffer data = ByteBuffer.wrap(value);
        // Masking with 0xff puts the type in the range 0 to 255, so bytes such as 0x81, which are
        // negative in Java, match the cases.
        switch (value[0] & 0xff) {
            case 0x81:
                // Bytes 1-4 are the step count and byte 5 is an unsigned heart rate. For example,
                // 81 00 00 27 10 48 gives 10000 steps and 72.
                uploadDataJson = new JSONObject().put("steps", data.getInt(1)).put("heartRate", value[5] & 0xff);
                post("upload/data", uploadDataJson, new UploadDataCallback(this, this, null, null));
                break;
            case 0x82:
                // Only one error-sleep upload runs at a time: a record that arrives while one is
                // pending is dropped, not queued.
                if (pendingErrorSleep == null) {
                    errorSleepJson = new JSONObject().put("start", data.getInt(1)).put("end", data.getInt(5));
                    pendingErrorSleep = post("upload/errorSleep", errorSleepJson, new ErrorSleepUploadCallback(this, this, null, null));
                }
                break;
            case 0x83:
                for (int i = 1; i < value.length; i++) {
                    // Each byte is stored as a signed Java byte, so 0xFE is kept as -2.
                    offlineSamples.put(value[i]);
                }
                offlineTimerPending = false;
                // The timer is armed only when no tick is queued, so records that arrive during a
                // run add samples without restarting the count.
                if (!offlineTimerHandler.hasMessages(1)) {
                    offlineCountdown = 30;
                    offlineTimerHandler.sendEmptyMessageDelayed(1, 1000);
                }
                break;
            case 0x84:
                // Bytes 1 and 2 are read unsigned, so values above 127 are not turned negative.
                JSONObject pressure = new JSONObject().put("systolic", value[1] & 0xff).put("diastolic", value[2] & 0xff);
                post("upload/offlineBloodPressure", pressure, new OfflineBloodPressureCallback(this, this, null, null));
                break;
            default:
                AppLog.log("BleService", "unknown record " + value[0]);
        }
    }

    void stopOfflineTimer() {
        // Removes any pending tick before posting, so a direct call also ends the timer.
        offlineTimerHandler.removeMessages(1);
        try {
            post("upload/offlineEcg", new JSONObject().put("samples", offlineSamples), new OfflineEcgCallback(this, this, null, null));
        } catch (JSONException e) {
            AppLog.log("BleService", e.toString());
        }
        // The array is replaced even when building the body failed, so samples never carry over
        // into the next run.
        offlineSamples = new JSONArray();
    }

    void onUploadSuccess() {
        // The tests expect this broadcast after a successful data upload.
        sendBroadcast(new Intent("com.android.action_data_upload_success"));
    }

    private Request<?> post(String path, JSONObject body, JsonRequestCallback callback) {
        // The URL is the "server" setting followed by the path, so the setting must end with a
        // slash. The returned request is what pendingErrorSleep tracks.
        String url = dataStore.getString("server", "http://localhost:8080/") + path;
        return requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, body, callback, callback));
    }

    static class BleServiceCommandPoster extends BluetoothGattCallback {
        final BleService service;

        BleServiceCommandPoster(BleService service) {
            this.service = service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other state changes, including disconnection, are ignored here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        /**
         * Keeps the write characteristic, enables the notify one, then sets the band up one command
         * every 300 ms.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService band = gatt.getService(SERVICE_UUID);
            service.writeCharacteristic = band.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            service.enableCharacteristic("notify", gatt, band.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID));
            // Order matters here: runnable i runs i*300 ms after discovery, that is at 0, 300 and
            // so on up to 1800 ms, so the PPG characteristic is handled last.
            Runnable[] setup = {new SyncTimeRunnable(this), new UploadPersonalInfoRunnable(this), new SetTargetStepsRunnable(this),
                    new UploadLanguageRunnable(this), new CalibrationRunnable(this), new UploadSwitchRunnable(this),
                    new PpgCharacteristicRunnable(this, gatt)};
            for (int i = 0; i < setup.length; i++) {
                service.mainHandler.postDelayed(setup[i], i * 300L);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                // Notifications from every enabled characteristic land here, whatever the UUID. On
                // a JSON error the record is logged and dropped.
                service.handleBandData(characteristic.getValue());
            } catch (JSONException e) {
                AppLog.log("BleService", e.toString());
            }
        }
    }
}
