/*
 * Runs ChatService under Robolectric against a StubServer chat relay on the loopback interface.
 * setUp opens a second raw socket to act as the other client, and stores the relay's address in
 * shared preferences before any service starts. Each test starts the service with an Intent
 * carrying a JSON message. It then reads what the relay forwards, or polls the main looper through
 * idleUntil until the expected broadcast, database row or notification appears. Recorded
 * broadcasts pile up over a whole test, so counts only grow.
 */
package com.melrenia.bizzaroheart.service;

import static com.melrenia.bizzaroheart.service.MainLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    private static final String HELLO = "{\"c_from\":\"u2\",\"c_from_nme\":\"Ann\",\"c_message\":\"hello\"}";
    private StubServer server;
    private Socket other;
    private BufferedReader otherIn;

    @Before
    public void setUp() throws Exception {
        // Port 0 for both lets the system pick free ports, so tests never collide with a server
        // run by hand on 8080 and 8081; the HTTP side goes unused here.
        server = new StubServer(0, 0);
        // This socket connects before the service does, so the relay already lists it and forwards
        // the service's first line to it.
        other = new Socket("localhost", server.chatPort());
        // With a five-second read timeout, readLine throws instead of hanging when nothing is
        // relayed.
        other.setSoTimeout(5000);
        otherIn = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8));
        // Written before start(), because the tests expect the service to take the user id and the
        // "host:port" chat address from these preferences.
        store("localhost:" + server.chatPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void store(String chat) {
        // commit() writes synchronously, so the values are in place before the caller goes on to
        // start the service.
        RuntimeEnvironment.getApplication().getSharedPreferences("bizzaroheart", Context.MODE_PRIVATE).edit()
                .putString("userId", "me").putString("chat", chat).commit();
    }

    private static ChatService start(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, on the test thread;
        // later steps call onStartCommand directly with start ids 2 and 3.
        return Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1).get();
    }

    private static List<String> broadcast(String action) {
        // Rescans every broadcast sent so far and returns the "message" extra of each match in
        // send order.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals(action)).map(intent -> intent.getStringExtra("message"))
                .collect(Collectors.toList());
    }

    @Test
    public void sentMessageReachesTheOtherClient() throws Exception {
        start(new Intent().putExtra("message", HELLO));
        assertEquals(HELLO, otherIn.readLine());
        // The success broadcast can come after the line has reached the relay, so it is polled for
        // rather than asserted at once.
        idleUntil(() -> broadcast("com.android.action_msg_send_success").size() == 1);
    }

    @Test
    public void sendingWithoutAServerFails() throws Exception {
        // Binding port 0 and closing it at once yields a port with no listener, so the service's
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        store("localhost:" + closed.getLocalPort());
        start(new Intent().putExtra("message", HELLO));
        idleUntil(() -> broadcast("com.android.action_msg_send_faild").size() == 1);
    }

    @Test
    public void incomingMessageIsStoredNotifiedAndBroadcastInTheForeground() throws Exception {
        ChatService service = start(new Intent().putExtra("foreground", true).putExtra("message", HELLO));
        otherIn.readLine(); // the service is connected once its own message has come through
        PrintWriter otherOut = new PrintWriter(other.getOutputStream(), true);
        otherOut.println(HELLO);
        idleUntil(() -> broadcast("com.android.action_msg_receive").size() == 1);
        assertEquals(HELLO, broadcast("com.android.action_msg_receive").get(0));
        assertEquals(1, DatabaseUtils.queryNumEntries(service.chatStore.getReadableDatabase(), "chat"));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up with tag "me", the stored userId, and id "u2".hashCode() from c_from, so the
        // test expects one notification slot per sender.
        Notification shown = shadowOf(notifications).getNotification("me", "u2".hashCode());
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", shown.extras.getString(Notification.EXTRA_TEXT));

        // With foreground off, the next message must still be stored (two rows), yet the receive
        // broadcast count stays at 1.
        service.onStartCommand(new Intent().putExtra("foreground", false), 0, 2);
        String later = HELLO.replace("hello", "later");
        otherOut.println(later);
        idleUntil(() -> DatabaseUtils.queryNumEntries(service.chatStore.getReadableDatabase(), "chat") == 2);
        assertEquals(1, broadcast("com.android.action_msg_receive").size());
        // The held message is expected to be broadcast during this onStartCommand call itself,
        // since no idling comes before the check.
        service.onStartCommand(new Intent().putExtra("foreground", true), 0, 3);
        assertEquals(later, broadcast("com.android.action_msg_receive").get(1));
        // Every broadcast carrying a message must be limited to the app's own package.
        for (Intent sent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.hasExtra("message")) assertEquals(service.getPackageName(), sent.getPackage());
        }
    }
}
