/*
 * Adapts the service to the Bluetooth LE scan callback interface; the reported device, signal
 * strength and advertisement bytes are not used.
 */
package com.melrenia.bizzaroheart.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final BleService service;

    LeScanListener(BleService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
    }
}
