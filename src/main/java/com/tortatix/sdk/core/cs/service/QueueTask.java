/*
 * Runs, on a background thread, a line-by-line JSON exchange with the queue server over a TLS
 * socket and steps through the handshake until the server returns service details. Each line read
 * is parsed into a Response. A nonzero code ends the exchange. Otherwise the step value picks the
 * reply: a ping, the encrypted app id, the client and session details, a plain wait, or a message
 * passed on as progress, until step 500 yields the ServiceInfo. The socket and its streams are
 * fields shared by runQueue and closeStreams. Whether the result is a ServiceInfo or null, it
 * reaches the QueueCallback on the UI thread.
 */
package com.tortatix.sdk.core.cs.service;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.tortatix.sdk.core.cs.bean.Request;
import com.tortatix.sdk.core.cs.bean.Response;
import com.tortatix.sdk.core.cs.bean.ServiceInfo;
import com.tortatix.sdk.core.cs.bean.SessionInfo;
import com.tortatix.sdk.core.net.DownloadParams;
import com.tortatix.sdk.core.net.JsonUtil;
import com.tortatix.sdk.core.open.SDKCoreFacade;
import com.tortatix.sdk.core.util.CryptoUtil;
import com.tortatix.sdk.core.util.DeviceUtil;
import com.tortatix.sdk.core.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * The task ignores its params, publishes the server's queue messages as progress, and returns the
 * step-500 ServiceInfo or null.
 */
public final class QueueTask extends AsyncTask<Object, String, ServiceInfo> {
    /**
     * runQueue opens these three and closeStreams releases them, nulling each one so that a second
     * close call does nothing.
     */
    private Socket               socket     = null;
    private BufferedWriter       writer     = null;
    private BufferedReader       reader     = null;
    private QueueCallback        callback;
    private SessionInfo          sessionInfo;

    /**
     * The session supplies the role, server, category and description sent at step 200, and the
     * callback receives progress and the result on the UI thread.
     */
    public QueueTask(SessionInfo session, QueueCallback cb) {
        this.callback = cb;
        this.sessionInfo = session;
    }
    
    /**
     * Each request goes out as one CRLF-terminated line, matching the readLine framing used for
     * responses.
     */
    private static String withLineEnding(final String data) {
    	return data + "\r\n";
    }

    private ServiceInfo runQueue() {
        ServiceInfo serviceInfo = null;
        try {
            socket = SSLSocketFactory.getDefault().createSocket(DownloadParams.getServiceHost(), Integer.valueOf(DownloadParams.getServicePort()));
            // A readLine blocked for more than 30 seconds throws SocketTimeoutException, an
            // IOException, so the task ends with null.
            socket.setSoTimeout(30 * 1000);

            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String dataStr = null;
            // The 20-second deadline is checked only on step -100 responses and is pushed forward
            // after each step that progresses.
            long timeToRespond = System.currentTimeMillis() + 20 * 1000;
            // Cancellation is noticed only between lines, so a blocked readLine keeps waiting
            // until a line arrives or the read timeout expires.
            while (!isCancelled()) {
                dataStr = reader.readLine();
                LogUtil.d("CustomerService", "readline: " + dataStr);
                // A null line means the server closed the stream.
                if (dataStr == null) {
                    throw new IOException("connection closed by the queue server");
                }
                int code = 0;

                // parse response
                Response rsp = JsonUtil.fromJson(dataStr, Response.class);
                // Breaking out leaves serviceInfo null, so the method returns null after finally
                // closes the socket.
                if (rsp.getCode() != 0) {
                    Log.e("CustomerService", "queue receive error, code:" + rsp.getCode() + ", msg:" + rsp.getMsg());
                    serviceInfo = null;
                    break;
                }
                code = rsp.getStep();
                // the server has to move past the waiting step before the deadline
                if (-100 == code && System.currentTimeMillis() > timeToRespond) {
                	throw new IllegalStateException("error occurred at queue step, server response time out");
                }

                switch (code) {
                // This answers with a Ping but leaves the deadline alone. If step 200 was handled
                // at t=0, a -100 arriving at t=21s throws above.
                case -100:
                    Request.Ping req = new Request.Ping();
                    dataStr = JsonUtil.toJson(req, Request.Ping.class);
                    writer.write(withLineEnding(dataStr));
                    writer.flush();
                    break;
                case 100:
                    // The step-100 data carries the server key.
                    Response.KeyData rspKey = JsonUtil.fromJson(rsp.getData().toString(), Response.KeyData.class);
                    String cipherKey = rspKey.getKey();

                    Request.AuthRequest.Payload data = new Request.AuthRequest.Payload();
                    data.setAppId(SDKCoreFacade.getInstance().getAppId());
                    // the last 16 characters of the server key are used as the cipher key
                    String key = cipherKey.substring(cipherKey.length() - 16, cipherKey.length());
                    dataStr = JsonUtil.toJson(data, Request.AuthRequest.Payload.class);
                    byte[] encData = CryptoUtil.encrypt(dataStr, key);
                    // NO_WRAP keeps the Base64 text free of newlines, which would otherwise break
                    // the one-line-per-request framing.
                    String encodedString = Base64.encodeToString(encData, Base64.NO_WRAP);

                    Request.AuthRequest submitdata = new Request.AuthRequest();
                    submitdata.setData(encodedString);
                    submitdata.setVersion("1.0");
                    dataStr = JsonUtil.toJson(submitdata, Request.AuthRequest.class);
                    LogUtil.d("CustomerService", "data: " + dataStr);
                    writer.write(withLineEnding(dataStr));
                    writer.flush();
                    LogUtil.d("CustomerService", "after flush");
                    timeToRespond = System.currentTimeMillis() + 20 * 1000;
                    break;
                case 200:
                    // Account values come from the SDK facade and the rest from sessionInfo, which
                    // must be non-null by this step.
                    Request.ClientRequest requestClient = new Request.ClientRequest();
                    requestClient.setAppId(SDKCoreFacade.getInstance().getAppId());
                    requestClient.setChannelId(SDKCoreFacade.getInstance().getChannelId());
                    requestClient.setUserId(SDKCoreFacade.getInstance().getAccount().getUserId());
                    requestClient.setToken(SDKCoreFacade.getInstance().getAccount().getToken());
                    requestClient.setDeviceInfo(DeviceUtil.getDeviceInfo());
                    requestClient.setRoleId(sessionInfo.getRoleId());
                    requestClient.setServerId(sessionInfo.getServerId());
                    requestClient.setCategory(sessionInfo.getCategory());
                    requestClient.setDescription(sessionInfo.getDescription());

                    dataStr = JsonUtil.toJson(requestClient, Request.ClientRequest.class);
                    writer.write(withLineEnding(dataStr));
                    writer.flush();
                    timeToRespond = System.currentTimeMillis() + 20 * 1000;
                    break;
                case 300:
                	// Step 300 sends nothing and only extends the deadline.
                	timeToRespond = System.currentTimeMillis() + 20 * 1000;
                    break;
                case 400:
                    Response.MessageData messageData = JsonUtil.fromJson(rsp.getData().toString(), Response.MessageData.class);
                    String msg = messageData.getMessage();
                    LogUtil.d("CustomerService", "msg: " + msg);
                    // The message reaches onProgressUpdate, and from there the callback, on the UI
                    // thread.
                    publishProgress(msg);
                    timeToRespond = System.currentTimeMillis() + 20 * 1000;
                    break;
                case 500:
                	serviceInfo = JsonUtil.fromJson(rsp.getData().toString(), ServiceInfo.class);
                    // The finally block still runs and closes the socket before this value is
                    // returned.
                    return serviceInfo;
                default:
                    break;
                }
            }
        } catch (UnknownHostException e) {
        	Log.e("CustomerService", "UnknownHostException at QueueTask:" + e.getMessage());
        } catch (IOException e) {
        	Log.e("CustomerService", "IOException at QueueTask:" + e.getMessage());
        } catch (IllegalStateException e) {
        	Log.e("CustomerService", "IllegalStateException at QueueTask:" + e.getMessage());
        } finally {
            closeStreams();
        }

        // This is reached after an error response, a caught exception or cancellation.
        return null;
    }
    
    /**
     * Closes in writer, reader, socket order. An IOException from one close skips the closes after
     * it.
     */
    public void closeStreams() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected ServiceInfo doInBackground(Object... contents) {
        return runQueue();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d("CustomerService", "QueueTask onCancelled");
    }

    @Override
    protected void onCancelled(ServiceInfo result) {
        super.onCancelled(result);
        closeStreams();
    }

    @Override
    protected void onPostExecute(ServiceInfo result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    @Override
    protected void onProgressUpdate(String... strings) {
        super.onProgressUpdate(strings);
        // Only the first value is forwarded, and publishProgress is always called with a single
        // message.
        callback.onProgress(strings[0]);
    }

    public interface QueueCallback {
        public void onResult(ServiceInfo result);
        public void onProgress(String msg);
    };

}
