/*
 * Sends the device a personal-info command built from the fixed values 1 and 24 plus the user's
 * stored age and gender.
 */
package com.melrenia.bizzaroheart.service;

class UploadPersonalInfoRunnable implements Runnable {
    final BleService.BleServiceCommandPoster task;

    UploadPersonalInfoRunnable(BleService.BleServiceCommandPoster task) {
        this.task = task;
    }

    @Override
    public void run() {
        System.out.println("上传个人信息到BLE");
        this.task.service.sendCommand(BleCommandBuilder.buildPersonalInfo(1, 24, this.task.service.userInfo.getAge(), this.task.service.userInfo.getGender()));
    }
}
