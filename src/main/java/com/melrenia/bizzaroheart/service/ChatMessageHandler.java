/*
 * Turns messages posted to this handler into chat broadcasts and storage. A what of 0 signals send
 * success, 1 carries a received chat message as a JSON string, and 2 signals send failure. A
 * received message is parsed and saved to the service's chat store. It is then broadcast inside
 * the app when the service is in the foreground, or handed to the service's background handler
 * otherwise, and a notification is shown in both cases.
 */
package com.melrenia.bizzaroheart.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melrenia.bizzaroheart.bean.ChatInfo;
import com.melrenia.bizzaroheart.tables.JsonUtil;

class ChatMessageHandler extends Handler {
    final ChatService service;

    ChatMessageHandler(ChatService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Intent intent = new Intent();
        ChatInfo model;
        switch (msg.what) {
            case 0:
                intent.setAction("com.android.action_msg_send_success");
                this.service.sendBroadcast(intent);
                return;
            case 1:
                // msg.obj must be a JSON string. It is parsed once here, but the raw string, not
                // the parsed model, is what gets broadcast or handed off.
                model = JsonUtil.fromJson((String) msg.obj, ChatInfo.class);
                this.service.chatStore.save(model);
                if (this.service.inForeground) {
                    intent.setAction("com.android.action_msg_receive");
                    intent.putExtra("message", (String) msg.obj);
                    // Only the receive broadcast is limited to this app's package; the success and
                    // failure broadcasts set no package.
                    intent.setPackage(this.service.getPackageName());
                    this.service.sendBroadcast(intent);
                } else {
                    this.service.handleBackgroundMessage((String) msg.obj);
                }
                this.service.notificationHelper.showNotification(model.c_from_nme, this.service.getCurrentUserId(), model.c_message, model.c_from);
                return;
            case 2:
                intent.setAction("com.android.action_msg_send_faild");
                this.service.sendBroadcast(intent);
                return;
            // Any other what code is ignored and nothing is broadcast.
            default:
                return;
        }
    }
}
