/*
 * Writes a calibration command to the device through the service reached via the wrapped command
 * poster. The command is built from the user's stored height and weight.
 */
package com.melrenia.bizzaroheart.service;

class CalibrationRunnable implements Runnable {
    final BleService.BleServiceCommandPoster task;

    CalibrationRunnable(BleService.BleServiceCommandPoster task) {
        this.task = task;
    }

    @Override
    public void run() {
        System.out.println("离线心电数据 = 写入数据 上传校准数据");
        this.task.service.writeCommand(BleCommandBuilder.buildCalibration(this.task.service.userInfo.getHeight(), this.task.service.userInfo.getWeight()));
    }
}
