/*
 * Runs one XMPP chat session with a support agent through Smack, on behalf of the enclosing
 * Android service. The constructor prepares a thread pool, Smack's Android support and the
 * delivery-receipt parsers. start() keeps the ServiceInfo and, on a pool thread, logs in, adds the
 * agent to the roster, turns presence, IQ error and connection events into status codes through
 * sendStatus, and opens the Chat. Incoming bodies are saved through RecordDao and passed to
 * ChatCallback, while SendTask sends outgoing records over that Chat. The connection, chat,
 * serviceInfo, lastStatus and retryTimes fields are shared by the pool thread, Smack listener
 * threads and the main thread, and sending only works after start() has finished logging in.
 */
package com.tortatix.sdk.core.cs.service;

import android.os.AsyncTask;
import android.util.Log;

import com.tortatix.sdk.core.cs.bean.LoginInfo;
import com.tortatix.sdk.core.cs.bean.Record;
import com.tortatix.sdk.core.cs.bean.ServiceInfo;
import com.tortatix.sdk.core.cs.bean.SessionInfo;
import com.tortatix.sdk.core.db.RecordDao;
import com.tortatix.sdk.core.net.JsonUtil;
import com.tortatix.sdk.core.open.SDKCoreFacade;
import com.tortatix.sdk.core.util.DeviceUtil;
import com.tortatix.sdk.core.util.LogUtil;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public final class ChatClient {

    /**
     * Android service used as the Context for SmackAndroid.init and RecordDao.
     */
    private CustomerService service;

    /**
     * Supplies the user id, token, server id and role id copied into the login payload.
     */
    SessionInfo sessionInfo;

    private ChatCallback chatCallback;

    public final void stop() {
        Log.d("CustomerService", "ChatManager stop");
        if (mAndroid != null) {
            mAndroid.onDestroy();
        }
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Last code that got past the filter in sendStatus; it starts at 0, so the first non-zero
     * status always goes through.
     */
    private int lastStatus;

    ServiceInfo serviceInfo;

    private SmackAndroid mAndroid;

    Connection connection;

    /**
     * Counts reconnect attempts reported by reconnectingIn(<=0); connectionClosedOnError resets it
     * to 0 once it reaches 2.
     */
    int retryTimes;

    /**
     * Implemented by the service; calls can arrive on a pool thread, a Smack listener thread or
     * the main thread, so implementers must handle threading.
     */
    protected interface ChatCallback {
        void onConnected();

        void onStatusChanged(String message);

        void onMessageSent(Record record);

        void onMessageFailed(Record record);
    }

    /**
     * Runs start()'s connect-and-login work; stop() shuts it down, and any later execute() is
     * rejected with RejectedExecutionException.
     */
    private ThreadPoolExecutor executor;

    /**
     * Drops repeats: with lastStatus 7, sendStatus(7, m, false) does nothing, while forced=true
     * always passes. Each status that passes updates ServiceHelper and then calls onConnected,
     * whatever the code is.
     */
    final void sendStatus(final int status, final String message, boolean forced) {
        Log.d("CustomerService", "sendStatus");
        if (forced || lastStatus != status) {
            Log.d("CustomerService", "in if sendStatus");
            lastStatus = status;
            ServiceHelper.getInstance().setStatus(status, message);
            chatCallback.onConnected();
        }
    }

    /**
     * Set in start() after login succeeds; SendTask refuses to send while it is null.
     */
    Chat chat;

    /**
     * Attached both to the Chat opened in start() and to every later chat reported by the
     * ChatManager, so any incoming body is stored and forwarded.
     */
    MessageListener messageListener = new MessageListener() {
        @Override
        public void processMessage(final Chat chat, final Message message) {
            if (message.getBody() == null) {
                // a delivery receipt, not a message
                return;
            }
            LogUtil.d("CustomerService", "Received message: " + message.getBody());
            // Marked as not sent by the user and in the received state, then saved before onSaved
            // and before the UI is told, so the stored copy exists when listeners react.
            final Record record = ServiceHelper.getInstance().createRecord(false, message.getBody(), Record.State.received);
            RecordDao.getInstance(service).saveRecord(record);

            record.onSaved();

            sendStatus(6, null, false);
            chatCallback.onStatusChanged(message.getBody());
        }
    };

    /**
     * Sends one Record: the network call runs in doInBackground off the main thread, and
     * onPostExecute reports the result on the main thread.
     */
    final class SendTask extends AsyncTask {

        private Record message;

        @Override
        protected final Object doInBackground(Object[] params) {
            return sendMessage();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            super.onPostExecute(success);

            // sendMessage always returns a non-null Boolean, so unboxing here cannot throw.
            if (success) {
                chatCallback.onMessageSent(message);
            } else {
                chatCallback.onMessageFailed(message);
            }
        }

        SendTask(final Record message) {
            super();
            this.message = message;
        }

        /**
         * Returns false without sending when the record is null, when there is no live connection,
         * when chat is not yet created because login is still running, or when Smack throws
         * XMPPException.
         */
        private Boolean sendMessage() {
            if (message == null) {
                return false;
            }
            try {
                if (connection != null && chat != null && connection.isConnected()) {
                    String newMessage = message.getContent();
                    Message msg = new Message();

                    // Requests a receipt so the peer's auto-receipt support can confirm delivery;
                    // a true result only means the stanza was handed to the connection.
                    DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
                    msg.setBody(newMessage);

                    // Only toXML is used to write this extension, and its text goes raw into the
                    // message stanza; the work order id is read from serviceInfo at send time.
                    msg.addExtension(new PacketExtension() {
                        @Override
                        public String getElementName() {
                            return null;
                        }

                        @Override
                        public String getNamespace() {
                            return null;
                        }

                        @Override
                        public String toXML() {
                            return "<workOrderId>" + serviceInfo.getWorkOrderId() + "</workOrderId>";
                        }
                    });

                    chat.sendMessage(msg);
                    return true;
                } else {
                    return false;
                }
            } catch (XMPPException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Kept as a field so connectionClosedOnError can later call setReconnectionAllowed(false) on
     * it.
     */
    AndroidConnectionConfiguration connectionConfig;

    /**
     * The pool keeps 2 core threads with no upper bound; the SynchronousQueue hands each task
     * straight to a thread, creating one when none is idle, and extra threads die after 30 s idle.
     * ProviderManager is process-wide, so the receipt providers are registered again for each
     * instance.
     */
    ChatClient(final CustomerService service, final SessionInfo sessionInfo, final ChatCallback chatCallback) {

        this.service = service;
        this.sessionInfo = sessionInfo;
        this.chatCallback = chatCallback;

        executor = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 30000L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
        mAndroid = SmackAndroid.init(service);

        ProviderManager pm = ProviderManager.getInstance();
        pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
        pm.addExtensionProvider("request", "urn:xmpp:receipts",
                new DeliveryReceiptRequest.Provider());
    }

    /**
     * Bare JID of the agent, so account "x" and host "y" give "x@y"; it needs serviceInfo and so
     * only works after start().
     */
    final String getJid() {
        return serviceInfo.getAccount() + "@" + serviceInfo.getHost();
    }

    /**
     * Returns at once; connecting and logging in happen on a pool thread, and each call builds a
     * new connection that replaces the field.
     */
    protected final void start(final ServiceInfo info) {
        serviceInfo = info;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Status 5 is sent before any network attempt, so the UI moves on while the
                // connection is still being made.
                sendStatus(5, "连接成功，客服马上为您服务", false);
                final int appId = SDKCoreFacade.getInstance().getAppId();
                final int channelId = SDKCoreFacade.getInstance().getChannelId();
                final String username = serviceInfo.getUserName();
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setUserName(username);
                loginInfo.setAppId(appId);
                loginInfo.setChannelId(channelId);
                loginInfo.setTicket(serviceInfo.getTicket());
                loginInfo.setUserId(sessionInfo.getUserId());
                loginInfo.setToken(sessionInfo.getToken());
                loginInfo.setServerId(sessionInfo.getServerId());
                loginInfo.setRoleId(sessionInfo.getRoleId());
                loginInfo.setDeviceId(DeviceUtil.getDeviceId());
                loginInfo.setServiceType(serviceInfo.getServiceType());

                // the serialized login info is used as the XMPP password
                String loginStr = JsonUtil.toJson(loginInfo, LoginInfo.class);
                LogUtil.d("CustomerService", "loginStr created");
                try {
                    // TLS is required, so the connect fails if the server does not offer it; with
                    // SASL off, Smack uses the older non-SASL login, which carries the JSON
                    // payload as the password.
                    connectionConfig = new AndroidConnectionConfiguration(serviceInfo.getHost(), serviceInfo.getPort());
                    connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                    connectionConfig.setSASLAuthenticationEnabled(false);

                    if (SDKCoreFacade.getInstance().isDebug()) {
                        connectionConfig.setDebuggerEnabled(true);
                        // DEBUG_ENABLED is a static flag, so it affects every connection created
                        // later in the process.
                        Connection.DEBUG_ENABLED = true;
                    }
                    connection = new XMPPConnection(connectionConfig);

                    connection.connect();
                    // Auto receipts are turned on before login, so receipt handling is in place
                    // before any message can arrive; "sdk" is the resource name.
                    DeliveryReceiptManager.getInstanceFor(connection).enableAutoReceipts();
                    connection.login(username, loginStr, "sdk");

                    Log.d("CustomerService", "after login");

                    Roster roster = connection.getRoster();

                    // Adding the agent to the roster makes the server send their presence, which
                    // feeds presenceChanged below.
                    roster.createEntry(getJid(), serviceInfo.getNickname(), null);

                    RosterListener rosterListener = new RosterListener() {
                        @Override
                        public void entriesAdded(Collection<String> addresses) {
                        }

                        @Override
                        public void entriesDeleted(Collection<String> addresses) {
                        }

                        @Override
                        public void entriesUpdated(Collection<String> addresses) {
                        }

                        @Override
                        public void presenceChanged(Presence presence) {
                            // Compared with equals, so only a sender string identical to getJid()
                            // counts; status 7 is sent when that sender goes unavailable.
                            if (presence.getFrom().equals(getJid())) {
                                // receives offline event from customer serivce
                                if (presence.getType() == Presence.Type.unavailable) {
                                    sendStatus(7, null, false);
                                }
                            }

                            LogUtil.d("CustomerService", "RosterListener presenceChanged");
                        }
                    };
                    roster.addRosterListener(rosterListener);



                    PacketListener packetErrorListener = new PacketListener() {
                        @Override
                        public void processPacket(final Packet packet) {
                            // The IQTypeFilter below only lets ERROR IQs through, so this cast
                            // holds.
                            IQ iq = (IQ) packet;
                            Log.e("CustomerService", "Packet IQ error:" + iq.getError().getCode() + " " + iq.getError().getMessage());
                            sendStatus(7, iq.getError().getMessage(), false);
                        }
                    };
                    connection.addPacketListener(packetErrorListener, new IQTypeFilter(IQ.Type.ERROR));

                    PacketListener presenceListener = new PacketListener() {
                        @Override
                        public void processPacket(Packet packet) {
                            Presence presence = (Presence) packet;
                            Log.d("CustomerService", "Packet presence, type: " + presence.getType() + ", from: " + presence.getFrom());
                            switch(presence.getType()) {
                                case unavailable:
                                    // Only unavailable presences are handled, by prefix: a sender
                                    // starting with "admin" gives status 7; one starting with our
                                    // account gives a disconnect and status 10; any other sender
                                    // is ignored.
                                    if (presence.getFrom().startsWith("admin")) {
                                        sendStatus(7, null, false);
                                    } else if (presence.getFrom().startsWith(serviceInfo.getAccount())) {
                                        // The disconnect can also trigger connectionClosed, which
                                        // sends 10 again; the lastStatus filter drops that second
                                        // one.
                                        if (connection != null) {
                                            connection.disconnect();
                                        }
                                        sendStatus(10, null, false);
                                    }
                                    break;
                            }
                        }
                    };
                    connection.addPacketListener(presenceListener, new PacketTypeFilter(Presence.class));


                    ConnectionListener connectionListener = new ConnectionListener() {
                        @Override
                        public void reconnectingIn(final int i) {
                            // i is the seconds until the next attempt: a countdown of 3, 2, 1
                            // sends forced status 8 with "3", "2", "1" as text, and i <= 0 counts
                            // one attempt and sends status 9.
                            if (i <= 0) {
                                retryTimes ++;
                                sendStatus(9, null, false);

                                Log.d("CustomerService", "ConnectionListener mRetryTimes: " + retryTimes + ", reconnectingIn: " + i);
                            } else {
                                sendStatus(8, String.valueOf(i), true);
                            }
                        }

                        @Override
                        public void reconnectionFailed(final Exception e) {
                            Log.d("CustomerService", "ConnectionListener reconnectionFailed: " + e.getMessage());
                            sendStatus(7, null, false);

                            // Reuses the closed-on-error path so the retry limit is checked; its
                            // own status 7 is a repeat and gets filtered.
                            connectionClosedOnError(e);
                        }

                        @Override
                        public void connectionClosedOnError(final Exception e) {
                            Log.d("CustomerService", "ConnectionListener connectionClosedOnError: " + e.getMessage());

                            // With retryTimes at 2 or more the client disconnects, resets the
                            // counter and turns reconnection off in the config.
                            if (retryTimes >= 2) {
                                connection.disconnect();
                                retryTimes = 0;

                                connectionConfig.setReconnectionAllowed(false);
                            }

                            sendStatus(7, null, false);
                        }

                        @Override
                        public void reconnectionSuccessful() {
                            LogUtil.w("CustomerService", "reconnectionSuccessful");
                            Log.d("CustomerService", "ConnectionListener reconnectionSuccessful");
                            // Status 6 is the same code used when a message arrives.
                            sendStatus(6, null, false);
                        }

                        @Override
                        public void connectionClosed() {
                            Log.d("CustomerService", "ConnectionListener connectionClosed normally ");
                            sendStatus(10, null, false);
                        }
                    };

                    connection.addConnectionListener(connectionListener);

                    // The listener is added after createChat, so chatCreated does not fire for
                    // this chat and messageListener is attached to it only once; chats opened by
                    // the agent get it through chatCreated.
                    chat = connection.getChatManager().createChat(getJid(), messageListener);
                    connection.getChatManager().addChatListener(
                            new ChatManagerListener() {
                                @Override
                                public void chatCreated(final Chat chat, final boolean createdLocally) {
                                    Log.d("tctest", "chatCreated, class startConnection:" + ChatClient.this.chat + ", and startConnection in param:" + chat);
                                    chat.addMessageListener(messageListener);
                                }
                            });
                } catch (XMPPException e) {
                    Log.e("CustomerService", "XMPPException when CHAT_CONNECTING to chat server.\r\n" +
                            e.getMessage());
                    // Any XMPPException during connect, login or roster setup ends here with
                    // status 7 and the exception text; the failed connection stays in the field.
                    sendStatus(7, e.getMessage(), false);
                }
            }
        });
    }
}
