/*
 * The POST runs in doInBackground, and onPostExecute delivers the parsed reply on the main thread.
 * The account is set before succeed is called, so the callback can already read the new user id
 * and token. The error field carries the exception text from the background step to failed.
 */
package com.tortatix.sdk.core.task;

import android.os.AsyncTask;

import com.tortatix.sdk.core.open.SDKCoreFacade;
import com.tortatix.sdk.core.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login at the SDK login server: an HTTP POST of the login params as a form, off the main
 * thread. A reply {"code":0,"userId":..,"token":..,"msg":..} signs the account in and hands "msg"
 * to succeed; any other code, or no reply, goes to failed.
 */
public final class LoginTask extends AsyncTask<Void, Void, JSONObject> {

    public interface LoginCallBack {
        void succeed(String msg);

        void failed(String msg);
    }

    private final String url;
    private final Map<String, String> params;
    private final LoginCallBack callBack;
    /**
     * This is written in doInBackground and read in onPostExecute; AsyncTask makes the background
     * write visible to the main thread.
     */
    private String error;

    public LoginTask(String url, Map<String, String> params, LoginCallBack callBack) {
        this.url = url;
        this.params = params;
        this.callBack = callBack;
    }

    @Override
    protected JSONObject doInBackground(Void... nothing) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null values are left out of the form, so a channel with no user id sends no
                // user_id key; for example, {user_id: null, token: "a b"} becomes "token=a+b".
                if (param.getValue() != null) {
                    // The "&" goes before every pair except the first, so two pairs give
                    // "a=1&b=2". Their order follows the HashMap's iteration order.
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The limit is ten seconds to connect and ten seconds to wait for data; a timeout
            // surfaces as an IOException and ends in failed.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For codes of 400 or more the body is read from the error stream, so a JSON error
            // body still reaches onPostExecute, and its own code decides the outcome.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                reply.write(buf, 0, len);
            }
            in.close();
            conn.disconnect();
            // A reply that is not a JSON object throws JSONException, and the task reports that
            // exception's text as the failure.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (IOException e) {
            error = e.toString();
        } catch (JSONException e) {
            error = e.toString();
        }
        // Only IOException and JSONException are caught here; the null return tells onPostExecute
        // to report error.
        LogUtil.e("LoginTask", "login request failed: " + error);
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            callBack.failed(error);
        } else if (result.optInt("code", -1) != 0) {
            callBack.failed(result.optString("msg"));
        } else {
            // optString returns an empty string for a missing userId or token, so a code-0 reply
            // without them still signs in with empty values.
            SDKCoreFacade.getInstance().getAccount().set(result.optString("userId"), result.optString("token"));
            callBack.succeed(result.optString("msg"));
        }
    }
}
