/*
 * Drives CustomerService under Robolectric through ServiceHelper, the way a screen would, while a
 * local QueueServer sends the service to the chat server on localhost:15222. Robolectric only
 * queues the services the app starts, so after each ServiceHelper call that starts one,
 * deliverStarts hands the intents to the single service instance built here. The listener prints
 * status changes, replies and send results, and the run ends once two replies have arrived.
 */
package com.tortatix.sdk.core.cs.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tortatix.sdk.core.cs.bean.Record;
import com.tortatix.sdk.core.cs.bean.SessionInfo;
import com.tortatix.sdk.core.open.SDKBase;
import com.tortatix.sdk.core.open.SDKCoreFacade;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pw.sunflower.orion.android.OrionTest;
import stubs.QueueServer;

/**
 * Customer service from a screen's side: set the session, bind, listen, launch, send two messages
 * and print the agent's replies. Needs the chat server (README); the queue server runs here.
 * Run: mvn -q test -Dtest=CustomerServiceExample
 */
public class CustomerServiceExample extends OrionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * create() runs onCreate once, and that same instance then receives every later start command.
     */
    private final ServiceController<CustomerService> android = Robolectric.buildService(CustomerService.class).create();

    /** Android's part: each intent that the screen starts reaches the one CustomerService. */
    private void deliverStarts() {
        // getNextStartedService removes each intent it returns, so the loop drains the queue and
        // stops at null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Every delivery uses flags 0 and start id 1.
            android.withIntent(intent).startCommand(0, 1);
        }
    }

    @Test
    public void chat() throws Exception {
        QueueServer queueServer = new QueueServer(QueueServer.DEFAULT_PORT, "localhost", 15222);
        queueServer.start();
        SDKBase.getInstance(app);
        SDKCoreFacade.getInstance().getAccount().set("3_100001", "sdk-token");
        ServiceHelper helper = ServiceHelper.getInstance();
        SessionInfo session = new SessionInfo();
        session.setUserId("3_100001");
        session.setRoleId("10001");
        session.setServerId("1");
        helper.setSession(session);
        helper.bindResultReceiver(app);
        // A one-element array lets the anonymous listener count replies, because captured locals
        // must be effectively final.
        int[] replies = {0};
        helper.addListener(new ServiceHelper.Listener() {
            public void onReset() {
                System.out.println("status " + helper.getStatus().getStatusCode() + ": " + helper.getStatus().getMessage());
            }

            public void onMessage(String message) {
                System.out.println("agent: " + message);
                replies[0]++;
            }

            public void onRecordUpdated(Record record) {
                System.out.println("sent: " + record.getContent());
            }

            public void onRecordFailed(Record record) {
                System.out.println("not sent: " + record.getContent());
            }
        });
        ServiceHelper.launch(app);
        deliverStarts();
        // The chat comes up asynchronously, so sending waits until the service has a chat client
        // with an open chat.
        waitFor(() -> android.get().chatClient != null && android.get().chatClient.chat != null);
        for (String text : new String[] {"你好", "充值没有到账"}) {
            // Records start as sendFailed, so the "sent" line shows that the service marked them
            // as sent.
            Record record = helper.createRecord(true, text, Record.State.sendFailed);
            helper.getRecords().add(record);
            ServiceHelper.sendRecord(app, record);
            deliverStarts();
        }
        // Each of the two messages is expected to draw exactly one reply.
        waitFor(() -> replies[0] == 2);
        // clearHistory also stops the chat and the service, as CustomerServiceTest checks.
        ServiceHelper.clearHistory(app);
        deliverStarts();
        queueServer.stop();
    }
}
