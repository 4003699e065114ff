/*
 * Drives a one-second countdown with messages whose what is 1, using the service's countdown and a
 * static pending flag on BleService. A tick continues only while the flag is clear: it lowers the
 * countdown, sets the flag and queues the next tick. When the count falls below one, or a tick
 * finds the flag already set, the handler asks the service to stop the timer.
 */
package com.melrenia.bizzaroheart.service;

import android.os.Handler;
import android.os.Message;

class OfflineEcgTimerHandler extends Handler {
    final BleService service;

    OfflineEcgTimerHandler(BleService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            // The flag is set before each next tick is queued. So that tick keeps counting only if
            // other code clears the flag within the second; otherwise it takes the stop path
            // below.
            if (!BleService.offlineTimerPending) {
                System.out.println("离线心电数据 = 计时器 继续  = number =" + this.service.offlineCountdown);
                this.service.offlineCountdown--;
                BleService.offlineTimerPending = true;
                // Schedule the next tick in one second
                this.service.offlineTimerHandler.sendEmptyMessageDelayed(1, 1000);
                // Example: with offlineCountdown at 1, this tick lowers it to 0, queues a tick and
                // then stops the timer in the same pass.
                if (this.service.offlineCountdown < 1) {
                    System.out.println("离线心电数据 = 计时器 次数到了 ");
                    this.service.stopOfflineTimer();
                }
                return;
            }
            System.out.println("离线心电数据 = 计时器 不继续 ");
            this.service.stopOfflineTimer();
        }
    }
}
