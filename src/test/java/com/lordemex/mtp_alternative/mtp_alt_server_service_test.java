package com.lordemex.mtp_alternative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class mtp_alt_server_service_test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ServiceController<mtp_alt_server_service> controller;
    mtp_alt_server_service service;
    Intent state;

    @Before
    public void create() {
        // create() runs onCreate only; nothing listens until a start command arrives.
        controller = Robolectric.buildService(mtp_alt_server_service.class).create();
        service = controller.get();
    }

    @After
    public void stop_server() {
        // Every test uses the same fixed port, so it must be released here before the next test
        // binds it.
        service.stop();
    }

    void send(Intent intent) {
        // Delivers the intent through onStartCommand with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    void start(String bind_ip, String... allowed_ips) {
        Intent intent = new Intent(mtp_alt_server_service.ACTION_START_SERVER)
                .putExtra(mtp_alt_server_service.START_USER, "user")
                .putExtra(mtp_alt_server_service.START_PWD, "pwd");
        // Without bind_ip the server does not start, as the state test expects.
        if (bind_ip != null)
            intent.putExtra("bind_ip", bind_ip);
        if (allowed_ips.length > 0)
            intent.putStringArrayListExtra("allowed_interface_ip_list", new ArrayList<String>(Arrays.asList(allowed_ips)));
        send(intent);
    }

    // one request on 127.0.0.1:8081, the whole answer back
    String http(String method, String path, String authorization, String body) throws Exception {
        Socket socket = new Socket("127.0.0.1", 8081);
        // Connection: close makes the server close the socket after answering, which lets the
        // reader below reach end of stream. Content-Length counts characters, which equals bytes
        // for the ASCII bodies used here.
        String head = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Length: " + body.length() + "\r\n";
        if (authorization != null)
            head += "Authorization: Basic " + android.util.Base64.encodeToString(authorization.getBytes(), android.util.Base64.NO_WRAP) + "\r\n";
        socket.getOutputStream().write((head + "\r\n" + body).getBytes());
        // The \\A delimiter matches only at the start of input, so next() returns everything up to
        // end of stream.
        String answer = new Scanner(socket.getInputStream()).useDelimiter("\\A").next();
        socket.close();
        return answer;
    }

    String http(String method, String path, String body) throws Exception {
        return http(method, path, "user:pwd", body);
    }

    // the service asks for the scan once the answer is sent: wait for it
    String scanned_uri(int index) throws InterruptedException {
        List<Intent> scans = new ArrayList<Intent>();
        // Polls up to 50 times at 100 ms, about five seconds, until more than index scan requests
        // are seen. The list is rebuilt on each try because the shadow returns every broadcast
        // sent so far. If the count never arrives, get(index) throws and the test fails.
        for (int tries = 0; scans.size() <= index && tries < 50; tries++) {
            Thread.sleep(100);
            scans.clear();
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                    scans.add(i);
        }
        return scans.get(index).getDataString();
    }

    @Test
    public void serves_the_file_system_to_propfind_and_get() throws Exception {
        File file = tmp.newFile("shared.txt");
        Files.write(file.toPath(), "shared content".getBytes());
        start("127.0.0.1");

        String listing = http("PROPFIND", tmp.getRoot().getPath() + "/", "");
        // 207 Multi-Status is the WebDAV listing answer, and the file name must appear in it.
        assertTrue(listing, listing.startsWith("HTTP/1.1 207"));
        assertTrue(listing, listing.contains("shared.txt"));
        String got = http("GET", file.getPath(), "");
        // With Connection: close the body is read last, so the file content must end the answer.
        assertTrue(got, got.startsWith("HTTP/1.1 200") && got.endsWith("shared content"));
    }

    @Test
    public void put_and_delete_change_the_files_and_ask_for_a_media_scan() throws Exception {
        start("127.0.0.1");
        File file = new File(tmp.getRoot(), "uploaded.txt");

        // 201 Created for a new file; its scan request names it as a file: URI.
        assertTrue(http("PUT", file.getPath(), "uploaded content").startsWith("HTTP/1.1 201"));
        assertEquals("uploaded content", new String(Files.readAllBytes(file.toPath())));
        assertEquals("file://" + file.getPath(), scanned_uri(0));

        // 204 No Content for the delete; its scan is the second broadcast, index 1.
        assertTrue(http("DELETE", file.getPath(), "").startsWith("HTTP/1.1 204"));
        assertFalse(file.exists());
        assertEquals("file://" + file.getPath(), scanned_uri(1));
    }

    Intent state() {
        state = null;
        // The test expects the service to answer ACTION_GET_SERVER_STATE with a local broadcast of
        // the same action. A new receiver is registered on each call, and all of them write the
        // shared field.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                state = intent;
            }
        }, new IntentFilter(mtp_alt_server_service.ACTION_GET_SERVER_STATE));
        send(new Intent(mtp_alt_server_service.ACTION_GET_SERVER_STATE));
        // Local broadcasts are delivered through the main looper, so it is run until idle before
        // state is read; null means no reply came.
        shadowOf(Looper.getMainLooper()).idle();
        return state;
    }

    void assert_refused() throws Exception {
        try {
            // Only a ConnectException, meaning nothing listens on the port, lets this pass.
            new Socket("127.0.0.1", 8081).close();
            fail("port 8081 still open");
        } catch (ConnectException e) {
        }
    }

    @Test
    public void state_follows_start_stop_and_destroy() throws Exception {
        start(null);
        // Each default is the opposite of the expected value, so a missing extra also fails.
        assertFalse(state().getBooleanExtra(mtp_alt_server_service.STATE_RUNNING, true));
        assert_refused();

        start("127.0.0.1");
        Intent running = state();
        assertTrue(running.getBooleanExtra(mtp_alt_server_service.STATE_RUNNING, false));
        assertEquals(8081, running.getIntExtra(mtp_alt_server_service.STATE_PORT, 0));
        assertEquals("user", running.getStringExtra(mtp_alt_server_service.STATE_USER));
        assertEquals("pwd", running.getStringExtra(mtp_alt_server_service.STATE_PWD));

        send(new Intent("com.lordemex.mtp_alt.action.STOP_SERVER"));
        assertFalse(state().getBooleanExtra(mtp_alt_server_service.STATE_RUNNING, true));
        assert_refused();

        start("127.0.0.1");
        assertTrue(state().getBooleanExtra(mtp_alt_server_service.STATE_RUNNING, false));
        // Destroying the service must close the port just as the stop action does.
        controller.destroy();
        assert_refused();
    }

    @Test
    public void plain_mode_serves_only_the_started_user_and_password() throws Exception {
        start("127.0.0.1");
        String path = tmp.getRoot().getPath() + "/";

        String anonymous = http("GET", path, null, "");
        // Without an Authorization header the answer is 401 with a Basic challenge; a wrong
        // password also gets 401.
        assertTrue(anonymous, anonymous.startsWith("HTTP/1.1 401") && anonymous.contains("WWW-Authenticate: Basic"));
        assertTrue(http("GET", path, "user:wrong", "").startsWith("HTTP/1.1 401"));
        assertTrue(http("GET", path, "").startsWith("HTTP/1.1 200"));

        // new credentials on a running server take the old ones' place
        send(new Intent(mtp_alt_server_service.ACTION_START_SERVER).putExtra("bind_ip", "127.0.0.1")
                .putExtra(mtp_alt_server_service.START_USER, "user2").putExtra(mtp_alt_server_service.START_PWD, "pwd2"));
        assertTrue(http("GET", path, "user2:pwd2", "").startsWith("HTTP/1.1 200"));
        assertTrue(http("GET", path, "").startsWith("HTTP/1.1 401"));
    }

    @Test
    public void none_mode_serves_without_credentials() throws Exception {
        // The mode is chosen before the start command reaches the server.
        service.set_auth_mode(service.auth_mode_none);
        start("127.0.0.1");

        assertTrue(http("GET", tmp.getRoot().getPath() + "/", null, "").startsWith("HTTP/1.1 200"));
    }

    @Test
    public void digest_mode_serves_the_started_user_and_password() throws Exception {
        service.set_auth_mode(service.auth_mode_digest);
        start("127.0.0.1");
        // HttpURLConnection answers the digest challenge with the credentials from the JVM-wide
        // default Authenticator.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("user", "pwd".toCharArray());
            }
        });
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8081" + tmp.getRoot().getPath() + "/").openConnection();
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        } finally {
            // The default Authenticator is global to the JVM, so it is reset even when the
            // assertion fails, keeping it out of other tests.
            Authenticator.setDefault(null);
        }
    }

    @Test
    public void allowed_interface_ips_limit_the_clients_networks() throws Exception {
        String path = tmp.getRoot().getPath() + "/";
        start("127.0.0.1", "10.1.2.3");
        assertTrue(http("GET", path, "").startsWith("HTTP/1.1 403"));

        start("127.0.0.1", "127.0.0.5");
        assertTrue(http("GET", path, "").startsWith("HTTP/1.1 200"));
    }
}
