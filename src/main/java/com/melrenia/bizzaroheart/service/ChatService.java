/*
 * Holds a single socket, opened lazily by connect() and shared between the reader thread and the
 * send tasks on the network pool. The reader starts once in onCreate and runs until the server
 * closes the stream or an IOException ends it. Each start does one or both of two things: a
 * "foreground" extra toggles the flag and flushes held messages as broadcasts limited to this
 * package, and a "message" extra writes one line and then signals the handler with what 0 on
 * success or what 2 on failure.
 */
package com.melrenia.bizzaroheart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melrenia.bizzaroheart.tables.AppLog;
import com.melrenia.bizzaroheart.tables.ChatStore;
import com.melrenia.bizzaroheart.tables.DataStore;
import com.melrenia.bizzaroheart.tables.NotificationHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a line-per-message connection to the chat server ("chat" setting, host:port): each line is
 * a ChatInfo JSON. Incoming lines go to the ChatMessageHandler as what 1.
 */
public class ChatService extends Service {
    ChatStore chatStore;
    NotificationHelper notificationHelper;
    /**
     * False until the first start that carries a "foreground" extra.
     */
    boolean inForeground;
    private DataStore dataStore;
    private ChatMessageHandler handler;
    private Socket socket;
    /**
     * Filled through handleBackgroundMessage and emptied, in arrival order, when the app comes
     * back to the foreground.
     */
    private final List<String> backgroundMessages = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        dataStore = new DataStore(this);
        chatStore = new ChatStore(this);
        notificationHelper = new NotificationHelper(this);
        handler = new ChatMessageHandler(this);
        ThreadPoolManager.networkPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connect().getInputStream(), StandardCharsets.UTF_8));
                    // readLine returns null when the server closes the connection, which ends the
                    // loop and the thread.
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        handler.obtainMessage(1, line).sendToTarget();
                    }
                } catch (IOException e) {
                    AppLog.log("ChatService", "chat connection closed: " + e);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.hasExtra("foreground")) {
            inForeground = intent.getBooleanExtra("foreground", false);
            if (inForeground) {
                // Only a switch to the foreground flushes; going to the background just records
                // the flag.
                for (String message : backgroundMessages) {
                    sendBroadcast(new Intent("com.android.action_msg_receive").putExtra("message", message).setPackage(getPackageName()));
                }
                backgroundMessages.clear();
            }
        }
        final String message = intent.getStringExtra("message");
        if (message != null) {
            ThreadPoolManager.networkPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream out = connect().getOutputStream();
                        // The trailing newline ends the message, matching the line-per-message
                        // framing the reader uses.
                        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        handler.sendEmptyMessage(0);
                    } catch (IOException e) {
                        handler.sendEmptyMessage(2);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds a message that arrived in the background until the app is in the foreground again.
     */
    void handleBackgroundMessage(String message) {
        backgroundMessages.add(message);
    }

    String getCurrentUserId() {
        return dataStore.getString("userId", "");
    }

    /**
     * Synchronized so that the reader and a sender cannot both open a socket. The "chat" setting
     * must be host:port. A failed connect leaves socket null, so the next call tries again.
     */
    private synchronized Socket connect() throws IOException {
        if (socket == null) {
            String[] chat = dataStore.getString("chat", "localhost:8081").split(":");
            socket = new Socket(chat[0], Integer.parseInt(chat[1]));
        }
        return socket;
    }
}
