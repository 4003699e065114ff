/*
 * Looks up the PPG characteristic by fixed service and characteristic UUIDs, stores it on the
 * service, and asks the service to enable it under the "ppg" label. The lookup reads the service's
 * own GATT field, while enabling uses the GATT passed to this runnable.
 */
package com.melrenia.bizzaroheart.service;

import android.bluetooth.BluetoothGatt;

class PpgCharacteristicRunnable implements Runnable {
    final BleService.BleServiceCommandPoster task;
    final BluetoothGatt gatt;

    PpgCharacteristicRunnable(BleService.BleServiceCommandPoster task, BluetoothGatt bluetoothGatt) {
        this.task = task;
        this.gatt = bluetoothGatt;
    }

    @Override
    public void run() {
        this.task.service.ppgCharacteristic = this.task.service.bluetoothGatt.getService(BleService.SERVICE_UUID).getCharacteristic(BleService.PPG_CHARACTERISTIC_UUID);
        this.task.service.enableCharacteristic("ppg", this.gatt, this.task.service.ppgCharacteristic);
    }
}
