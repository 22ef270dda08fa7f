package com.tortatix.sdk.core.cs.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.tortatix.sdk.core.cs.bean.Record;
import com.tortatix.sdk.core.cs.bean.ServiceInfo;
import com.tortatix.sdk.core.cs.bean.SessionInfo;
import com.tortatix.sdk.core.db.RecordDao;
import com.tortatix.sdk.core.net.DownloadParams;
import com.tortatix.sdk.core.open.SDKBase;
import com.tortatix.sdk.core.open.SDKCoreFacade;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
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
    private final ServiceController<CustomerService> service = Robolectric.buildService(CustomerService.class).create();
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
        SDKCoreFacade.getInstance().getAccount().set("3_100001", "sdk-token");
        SessionInfo session = new SessionInfo();
        session.setUserId("3_100001");
        session.setRoleId("r1");
        session.setServerId("7");
        session.setCategory("pay");
        session.setDescription("钻石没有到账");
        helper.setSession(session);
        helper.setRecords(null);
        helper.addListener(listener);
        helper.bindResultReceiver(app);
        deliverStarts();
    }

    @After
    public void closeCustomerService() {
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

    private void connect() throws Exception {
        ServiceHelper.launch(app);
        deliverStarts();
        awaitChat();
    }

    private void awaitChat() throws Exception {
        waitFor(() -> service.get().chatClient != null && service.get().chatClient.chat != null
                && service.get().chatClient.connection.isAuthenticated());
    }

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
        assertEquals(1, helper.getStatus().getStatusCode());
        assertEquals(app.getString(app.getResources().getIdentifier("comm_str_queue", "string", app.getPackageName())), helper.getStatus().getMessage());
        assertTrue(helper.isActive());
        waitFor(() -> events.contains("reset 2 正在排队，您前面还有0人"));
        awaitChat();
        ServiceInfo info = helper.getServiceInfo();
        assertEquals("localhost:15222 agent u3_100001", info.getHost() + ":" + info.getPort() + " " + info.getAccount() + " " + info.getUserName());
        assertEquals(5, helper.getStatus().getStatusCode());
    }

    @Test
    public void sentRecordIsSavedAndMarkedSent() throws Exception {
        connect();
        Record record = send("你好", Record.State.sendFailed);
        waitFor(() -> events.contains("updated 你好"));
        assertEquals(Record.State.sendOk, record.getState());
        Cursor saved = RecordDao.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT content, outbound FROM record WHERE content = ?", new String[] {"你好"});
        assertTrue(saved.moveToFirst());
        assertEquals(1, saved.getInt(1));
        saved.close();
    }

    @Test
    public void recordSentWhileDisconnectedFails() throws Exception {
        connect();
        service.get().chatClient.connection.disconnect();
        Record record = send("还在吗", Record.State.sendOk);
        waitFor(() -> events.contains("failed 还在吗"));
        assertEquals(Record.State.sendFailed, record.getState());
    }

    @Test
    public void agentReplyIsSavedAndHandedOn() throws Exception {
        connect();
        send("充值问题", Record.State.sendFailed);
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
        SDKCoreFacade.getInstance().getAccount().set(null, null);
        ServiceHelper.launch(app);
        deliverStarts();
        waitFor(() -> helper.getStatus().getStatusCode() == 3);
        assertEquals("连接失败了", helper.getStatus().getMessage());
        DownloadParams.init(DownloadParams.getLoginUrl(), "127.0.0.1", "1");
        helper.setStatus(0, null);
        ServiceHelper.launch(app);
        deliverStarts();
        waitFor(() -> helper.getStatus().getStatusCode() == 3);
        assertFalse(helper.isActive());
        assertNull(service.get().chatClient);
    }

    @Test
    public void clearHistoryStopsTheChatAndTheService() throws Exception {
        connect();
        ServiceHelper.clearHistory(app);
        deliverStarts();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> !service.get().chatClient.connection.isConnected());
    }
}
