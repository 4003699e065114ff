/*
 * Gets a country code for the service's context from LocaleUtil, prints it, and sends it to the
 * device as a language command.
 */
package com.melrenia.bizzaroheart.service;

import com.melrenia.bizzaroheart.tables.LocaleUtil;

class UploadLanguageRunnable implements Runnable {
    final BleService.BleServiceCommandPoster task;

    UploadLanguageRunnable(BleService.BleServiceCommandPoster task) {
        this.task = task;
    }

    @Override
    public void run() {
        int country = LocaleUtil.getCountryCode(this.task.service);
        System.out.println("上传语言类型到BLE country = " + country);
        this.task.service.sendCommand(BleCommandBuilder.buildLanguage(country));
    }
}
