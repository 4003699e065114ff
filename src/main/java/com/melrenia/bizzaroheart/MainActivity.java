/*
 * Starts the app's two services. On create it requests all permissions and starts BleService once;
 * every resume and pause then sends ChatService a "foreground" flag, which decides whether
 * incoming chat messages are broadcast or held.
 */
package com.melrenia.bizzaroheart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrenia.bizzaroheart.service.BleService;
import com.melrenia.bizzaroheart.service.ChatService;
import com.melrenia.bizzaroheart.tables.PermissionHelper;

/**
 * The launcher: asks for the permissions, starts the band service and tells the chat service
 * whether the app is in the foreground.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionHelper.requestAllPermissions(this);
        startService(new Intent(this, BleService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting a service that is already running only delivers another onStartCommand, so this
        // flips the flag without reopening the chat socket.
        startService(new Intent(this, ChatService.class).putExtra("foreground", true));
    }

    @Override
    protected void onPause() {
        super.onPause();
        startService(new Intent(this, ChatService.class).putExtra("foreground", false));
    }
}
