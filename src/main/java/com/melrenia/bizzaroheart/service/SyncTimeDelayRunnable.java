/*
 * Queued by SyncTimeRunnable after a successful "sys" sync request. It tells the service to sync
 * the time right away.
 */
package com.melrenia.bizzaroheart.service;

class SyncTimeDelayRunnable implements Runnable {
    final SyncTimeRunnable parent;

    SyncTimeDelayRunnable(SyncTimeRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        System.out.println("同步时间 A = BLE 连上");
        System.out.println("离线心电数据 = 写入数据 同步时间1111");
        this.parent.task.service.syncTimeNow();
    }
}
