/*
 * Sends a "sys" sync request with the service's key and value. Only when that call returns true
 * does it queue the time sync on the main handler, 200 ms later.
 */
package com.melrenia.bizzaroheart.service;

class SyncTimeRunnable implements Runnable {
    final BleService.BleServiceCommandPoster task;

    SyncTimeRunnable(BleService.BleServiceCommandPoster task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.service.sendSyncRequest("sys", this.task.service.sysKey, this.task.service.sysValue)) {
            this.task.service.mainHandler.postDelayed(new SyncTimeDelayRunnable(this), 200);
        }
    }
}
