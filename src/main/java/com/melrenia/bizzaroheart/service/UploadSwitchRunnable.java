/*
 * Writes an upload-switch command to the device. The command combines two switch values read from
 * the service's data store with nine switch parameters held on the service. It is sent through
 * writeCommand rather than sendCommand.
 */
package com.melrenia.bizzaroheart.service;

class UploadSwitchRunnable implements Runnable {
    final BleService.BleServiceCommandPoster task;

    UploadSwitchRunnable(BleService.BleServiceCommandPoster task) {
        this.task = task;
    }

    @Override
    public void run() {
        System.out.println("离线心电数据 = 写入数据 上传开关数据");
        this.task.service.writeCommand(BleCommandBuilder.buildUploadSwitch(this.task.service.dataStore.getUploadSwitchOne(), this.task.service.dataStore.getUploadSwitchTwo(), this.task.service.switchParam1, this.task.service.switchParam2, this.task.service.switchParam3, this.task.service.switchParam4, this.task.service.switchParam5, this.task.service.switchParam6, this.task.service.switchParam7, this.task.service.switchParam8, this.task.service.switchParam9));
    }
}
