/*
 * Stand-in for the app's upload backend and chat server, on this machine.
 * HTTP: a POST whose body is a JSON object is kept (path and body) and answered {"result":"1"};
 * anything else is answered {"result":"0"}. Chat: a TCP relay; each line a client sends is written
 * to every other connected client. Run it with: java stubs/StubServer.java (ports 8080 and 8081).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    /** What was posted, in order: each entry is {path, body}. */
    public final List<String[]> posts = new CopyOnWriteArrayList<>();
    private final List<Socket> chatClients = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final ServerSocket chat;

    public StubServer(int httpPort, int chatPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::answer);
        http.start();
        chat = new ServerSocket(chatPort, 50, InetAddress.getLoopbackAddress());
        startThread(this::acceptChatClients);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int chatPort() {
        return chat.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        chat.close();
        for (Socket client : chatClients) {
            client.close();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String result = "0";
        if ("POST".equals(exchange.getRequestMethod()) && body.trim().startsWith("{") && body.trim().endsWith("}")) {
            posts.add(new String[] {exchange.getRequestURI().getPath(), body});
            System.out.println("POST " + exchange.getRequestURI().getPath() + " " + body);
            result = "1";
        }
        byte[] response = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private void acceptChatClients() {
        try {
            while (true) {
                Socket client = chat.accept();
                chatClients.add(client);
                startThread(() -> relay(client));
            }
        } catch (IOException closed) {
            // the server was stopped
        }
    }

    private void relay(Socket from) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                for (Socket to : chatClients) {
                    if (to != from) {
                        try {
                            to.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        } catch (IOException gone) {
                            chatClients.remove(to);
                        }
                    }
                }
            }
        } catch (IOException closed) {
            // the client went away
        }
        chatClients.remove(from);
    }

    private static void startThread(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(8080, 8081);
        System.out.println("StubServer: HTTP on " + server.httpPort() + ", chat on " + server.chatPort());
    }
}
