/*
 * Tests CustomerService through ServiceHelper against a running chat server and a QueueServer
 * started once for the whole class. Each test instance gets its own service controller and event
 * list. @Before sets the session, clears the records, adds the listener and binds the result
 * receiver. The listener writes every callback into events as a short string, and the tests poll
 * that list with waitFor. Because Robolectric only queues started services, deliverStarts hands
 * each queued intent to the service. Some tests open loopback sockets that act as an unreachable
 * queue or as a chat server without TLS.
 */
package com.tortatix.sdk.core.cs.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;

import com.tortatix.sdk.core.cs.bean.Record;
import com.tortatix.sdk.core.cs.bean.ServiceInfo;
import com.tortatix.sdk.core.cs.bean.SessionInfo;
import com.tortatix.sdk.core.db.RecordDao;
import com.tortatix.sdk.core.net.DownloadParams;
import com.tortatix.sdk.core.open.SDKBase;
import com.tortatix.sdk.core.open.SDKCoreFacade;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pw.sunflower.orion.android.OrionTest;
import stubs.QueueServer;

/** Needs the chat server (prosody, started by .ci/run) on localhost:15222. */
public class CustomerServiceTest extends OrionTest {

    private static QueueServer queueServer;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHelper helper = ServiceHelper.getInstance();
    /**
     * JUnit builds a new test instance per test, so each test gets a freshly created service that
     * is not started until deliverStarts passes it an intent.
     */
    private final ServiceController<CustomerService> service = Robolectric.buildService(CustomerService.class).create();
    /**
     * Callbacks are stored as strings such as "reset 2 <message>", "message <text>", "updated
     * <content>" or "failed <content>", so waitFor and assertions can look for an exact entry.
     */
    private final List<String> events = new ArrayList<>();
    private final ServiceHelper.Listener listener = new ServiceHelper.Listener() {
        public void onReset() {
            events.add("reset " + helper.getStatus().getStatusCode() + " " + helper.getStatus().getMessage());
        }

        public void onMessage(String message) {
            events.add("message " + message);
        }

        public void onRecordUpdated(Record record) {
            events.add("updated " + record.getContent());
        }

        public void onRecordFailed(Record record) {
            events.add("failed " + record.getContent());
        }
    };

    @BeforeClass
    public static void startQueueServer() throws Exception {
        queueServer = new QueueServer(QueueServer.DEFAULT_PORT, "localhost", 15222);
        queueServer.start();
    }

    @AfterClass
    public static void stopQueueServer() throws Exception {
        queueServer.stop();
    }

    @Before
    public void openCustomerService() {
        SDKBase.getInstance(app);
        // The account's user id matches the session's user id set below.
        SDKCoreFacade.getInstance().getAccount().set("3_100001", "sdk-token");
        SessionInfo session = new SessionInfo();
        session.setUserId("3_100001");
        session.setRoleId("r1");
        session.setServerId("7");
        session.setCategory("pay");
        session.setDescription("钻石没有到账");
        helper.setSession(session);
        // The helper comes from getInstance and so outlives a test instance. Clearing its records
        // lets agentReplyIsSavedAndHandedOn expect the sent record at index 0 and the reply at
        // index 1.
        helper.setRecords(null);
        // The listener is added before binding so that callbacks caused by the first start are
        // recorded too.
        helper.addListener(listener);
        helper.bindResultReceiver(app);
        // Any intent queued by binding reaches the service before the test body runs.
        deliverStarts();
    }

    @After
    public void closeCustomerService() {
        // Without removal, the shared helper would keep calling this listener and filling a
        // finished test's events list.
        helper.removeListener(listener);
        service.destroy();
    }

    /** Hands the intents that the app started to the service, as Android would. */
    private void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Launches the service and blocks until the chat is authenticated; this is the starting point
     * for every test that sends or receives.
     */
    private void connect() throws Exception {
        ServiceHelper.launch(app);
        deliverStarts();
        awaitChat();
    }

    private void awaitChat() throws Exception {
        // chatClient and chat are checked for null before connection is touched, because the
        // service fills them in asynchronously.
        waitFor(() -> service.get().chatClient != null && service.get().chatClient.chat != null
                && service.get().chatClient.connection.isAuthenticated());
    }

    /**
     * Sends the way a screen does: create the record, add it to the helper's list, send it, then
     * deliver the start intent. The caller picks the starting state so that the test can see it
     * change.
     */
    private Record send(String text, Record.State state) {
        Record record = helper.createRecord(true, text, state);
        helper.getRecords().add(record);
        ServiceHelper.sendRecord(app, record);
        deliverStarts();
        return record;
    }

    @Test
    public void launchQueuesThenConnectsTheChat() throws Exception {
        ServiceHelper.launch(app);
        deliverStarts();
        // Right after launch, before the queue answers, status is 1 and its message is the
        // comm_str_queue string, looked up by name because no R class is used here.
        assertEquals(1, helper.getStatus().getStatusCode());
        assertEquals(app.getString(app.getResources().getIdentifier("comm_str_queue", "string", app.getPackageName())), helper.getStatus().getMessage());
        assertTrue(helper.isActive());
        // The queue server's answer then moves the status to 2 with its own text, which shows up
        // as a reset event.
        waitFor(() -> events.contains("reset 2 正在排队，您前面还有0人"));
        awaitChat();
        ServiceInfo info = helper.getServiceInfo();
        // Host, port and account come from the queue server's answer, not from local settings.
        assertEquals("localhost:15222 agent u3_100001", info.getHost() + ":" + info.getPort() + " " + info.getAccount() + " " + info.getUserName());
        // 5 is the status the service holds once awaitChat has seen an authenticated connection.
        assertEquals(5, helper.getStatus().getStatusCode());
    }

    @Test
    public void sentRecordIsSavedAndMarkedSent() throws Exception {
        connect();
        // Starts as sendFailed, so finding sendOk afterwards proves the service updated this same
        // object.
        Record record = send("你好", Record.State.sendFailed);
        waitFor(() -> events.contains("updated 你好"));
        assertEquals(Record.State.sendOk, record.getState());
        // Read directly from RecordDao's database to show that the row exists and that outbound is
        // stored as 1.
        Cursor saved = RecordDao.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT content, outbound FROM record WHERE content = ?", new String[] {"你好"});
        assertTrue(saved.moveToFirst());
        assertEquals(1, saved.getInt(1));
        saved.close();
    }

    @Test
    public void recordSentWhileDisconnectedFails() throws Exception {
        connect();
        // The connection is dropped under the service. The record starts as sendOk, so its change
        // to sendFailed and the "failed" event come from the failed send.
        service.get().chatClient.connection.disconnect();
        Record record = send("还在吗", Record.State.sendOk);
        waitFor(() -> events.contains("failed 还在吗"));
        assertEquals(Record.State.sendFailed, record.getState());
    }

    @Test
    public void agentReplyIsSavedAndHandedOn() throws Exception {
        connect();
        send("充值问题", Record.State.sendFailed);
        // The expected reply text is what the chat server side sends back for this message.
        waitFor(() -> events.contains("message 客服收到：充值问题"));
        Record reply = helper.getRecords().get(1);
        assertEquals("客服收到：充值问题", reply.getContent());
        assertEquals(Record.State.received, reply.getState());
        assertFalse(reply.isOutbound());
        Cursor saved = RecordDao.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT state FROM record WHERE content = ?", new String[] {"客服收到：充值问题"});
        assertTrue(saved.moveToFirst());
        assertEquals("received", saved.getString(0));
        saved.close();
    }

    @Test
    public void refusedOrUnreachableQueueEndsWithoutChat() throws Exception {
        // With no user id and no token, the queue step ends in status 3 and the message checked
        // below.
        SDKCoreFacade.getInstance().getAccount().set(null, null);
        ServiceHelper.launch(app);
        deliverStarts();
        waitFor(() -> helper.getStatus().getStatusCode() == 3);
        assertEquals("连接失败了", helper.getStatus().getMessage());
        DownloadParams.init(DownloadParams.getLoginUrl(), "127.0.0.1", "1");
        // Status is reset to 0 before each relaunch, so the wait for 3 cannot pass on the previous
        // result.
        helper.setStatus(0, null);
        ServiceHelper.launch(app);
        deliverStarts();
        waitFor(() -> helper.getStatus().getStatusCode() == 3);
        assertFalse(helper.isActive());
        // A failed queue step leaves the service with no chat client at all.
        assertNull(service.get().chatClient);
        // Third case: a TLS server on a free loopback port, backlog 1, accepts one connection,
        // completes the handshake and then closes, so the queue request never gets an answer.
        try (ServerSocket closing = SSLServerSocketFactory.getDefault().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = closing.accept()) {
                    ((SSLSocket) socket).startHandshake();
                } catch (IOException ignored) {
                }
            }).start();
            DownloadParams.init(DownloadParams.getLoginUrl(), "127.0.0.1", String.valueOf(closing.getLocalPort()));
            helper.setStatus(0, null);
            ServiceHelper.launch(app);
            deliverStarts();
            waitFor(() -> helper.getStatus().getStatusCode() == 3);
        }
    }

    @Test
    public void restartWithoutIntentIsIgnored() {
        // A null intent, which Android passes when it restarts a sticky service, still returns
        // START_STICKY and starts no task.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, Service.START_FLAG_RETRY, 2));
        assertNull(service.get().currentTask);
    }

    @Test
    public void chatServerWithoutTlsNeverGetsThePassword() throws Exception {
        // Collects everything the client writes. The server thread appends while the test thread
        // reads at the end, so both lock on the builder.
        StringBuilder heard = new StringBuilder();
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = plain.accept()) {
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                    // The fake server opens a stream whose only feature is legacy iq-auth, with no
                    // TLS offer.
                    out.write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                            + " from='localhost' id='s1' version='1.0'><stream:features><auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
                    out.flush();
                    InputStreamReader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
                    char[] buffer = new char[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (heard) {
                            heard.append(buffer, 0, n);
                        }
                        // When the client asks which auth fields are needed, the server asks for
                        // username, password and resource, so only the client's own refusal keeps
                        // a password element out of heard.
                        Matcher fieldsAsked = Pattern.compile("id=\"([^\"]+)\"[^>]*type=\"get\"><query xmlns=\"jabber:iq:auth\">").matcher(new String(buffer, 0, n));
                        if (fieldsAsked.find()) {
                            out.write("<iq type='result' id='" + fieldsAsked.group(1) + "'><query xmlns='jabber:iq:auth'><username/><password/><resource/></query></iq>");
                            out.flush();
                        }
                    }
                } catch (IOException ignored) {
                }
            }).start();
            // A second QueueServer on DEFAULT_PORT + 1 sends clients to the plain server and
            // leaves the shared one pointed at localhost:15222.
            QueueServer toPlainChat = new QueueServer(QueueServer.DEFAULT_PORT + 1, "localhost", plain.getLocalPort());
            toPlainChat.start();
            int replyTimeout = SmackConfiguration.getPacketReplyTimeout();
            // The reply timeout is global in Smack, so it drops to one second for this run and is
            // put back in finally.
            SmackConfiguration.setPacketReplyTimeout(1000);
            try {
                DownloadParams.init(DownloadParams.getLoginUrl(), "127.0.0.1", String.valueOf(QueueServer.DEFAULT_PORT + 1));
                ServiceHelper.launch(app);
                deliverStarts();
                // The test waits for status 7 and then checks what the server heard.
                waitFor(() -> helper.getStatus().getStatusCode() == 7);
            } finally {
                SmackConfiguration.setPacketReplyTimeout(replyTimeout);
                toPlainChat.stop();
            }
        }
        synchronized (heard) {
            assertFalse(heard.toString().contains("<password>"));
        }
    }

    @Test
    public void messageFromAnotherAccountOnANewThreadIsHandedOn() throws Exception {
        connect();
        // A second client connects with SASL turned off and logs in as admin with the legacy
        // login.
        ConnectionConfiguration config = new AndroidConnectionConfiguration("localhost", 15222);
        config.setSASLAuthenticationEnabled(false);
        XMPPConnection admin = new XMPPConnection(config);
        admin.connect();
        try {
            admin.login("admin", "{\"userName\":\"admin\"}", "desk");
            // The null thread id makes Smack start a new thread, so the service must pass on
            // messages from a chat it did not open.
            admin.getChatManager().createChat(service.get().chatClient.connection.getUser(), null).sendMessage("请问还需要帮助吗");
            waitFor(() -> events.contains("message 请问还需要帮助吗"));
        } finally {
            admin.disconnect();
        }
    }

    @Test
    public void clearHistoryStopsTheChatAndTheService() throws Exception {
        connect();
        ServiceHelper.clearHistory(app);
        deliverStarts();
        // isStoppedBySelf shows that the service called stopSelf. The disconnect is polled because
        // it can finish later.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> !service.get().chatClient.connection.isConnected());
    }
}
