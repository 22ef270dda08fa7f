/*
 * Connects the 360 game SDK (Matrix) to the SDKBase lifecycle. Init, login, pay, logout and the
 * float view each become a Matrix call with a ContainerActivity intent, and that intent's extras
 * carry the configured screen orientation and a function code that selects the 360 screen. Replies
 * come back as JSON strings to IDispatcherCallback objects, which report outcomes to the base
 * class through initSucceed, loginSucceed, paySucceed and similar calls. A successful server login
 * fills shared fields (user id, token, name), and the pay, real-name and anti-addiction intents
 * later send those fields, so they rely on a completed login. The back key stores its listener so
 * that the quit callback can finish the client's exit later.
 */
package tortatix.sdk.common.qh360;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tortatix.sdk.core.config.ConfigReader;
import com.tortatix.sdk.core.open.SDKBase;
import com.tortatix.sdk.core.open.SDKCoreFacade;
import com.tortatix.sdk.core.open.SDKInterface;
import com.tortatix.sdk.core.param.OrderParams;
import com.tortatix.sdk.core.task.LoginTask;
import com.tortatix.sdk.core.ui.floatview.FloatViewItem;
import com.tortatix.sdk.core.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tortatix.sdk.common.qh360.params.CommonLoginParams;

public final class CommonSDK extends SDKBase implements SDKInterface {

    private static final String TAG = CommonSDK.class.getName();


    private static final String LOGIN_SCHEME_VERSION = "2";
    private static final String VERSION = "3.0.3";

    /** 登录返回的token类型 */
    private static final String RESPONSE_TYPE_CODE = "code";
    /**
     * Sent as login_bg_transparent by the login and switch-account screens, while the real-name
     * screen hard-codes true.
     */
    private static final boolean IS_BG_TRANSPARENT = true;
    /**
     * Holds the listener from the latest onKeyDown call, and mQuitCallback completes it when the
     * quit screen replies.
     */
    private CompleteCallBack mOnKeyDownCompleteListener;

    /**
     * Holds the errno of the latest login reply. parseAccessToken resets it to 1 before each
     * parse, so a reply without a readable errno counts as a failure in mOnLoginListener.
     */
    private int mErrorNo = 1;

    /**
     * 渠道编号
     */
    private static final int CHANNEL_ID = 3;
    /** 渠道名称 */
    private static final String CHANNEL_NAME = "360";

    /** 获取access_token时返回参数 */
    private String mAccessToken = "";

    /** 获取返回的qihoo_user_id */
    private String mQihooUserId = "";


    /**
     * Filled from the server login reply: the name comes from the third field and the user id
     * repeats the first field, which also becomes mQihooUserId. Both are sent with pay requests.
     */
    private String mAppUserName = "";
    private String mAppUserId = "";

    /**
     * 支付结果的url
     */
    private static final String NOTIFICATION_URI_PRODUCT = "http://api.dev.gamevendor.example/callback/360_2";

    @Override
    protected void initImpl() {
        init360();
    }

    @Override
    protected void doLoginImpl() {
        qh360Login();
    }

    @Override
    protected void doPayImpl(OrderParams orderParams) {
        qh360Pay(orderParams);
    }

    /**
     * 初始化参数
     */
    private void init360() {
        //初始化 360 的sdk
        Matrix.init(getActivity());
        // Success is reported as soon as Matrix.init returns, with no result callback awaited.
        initSucceed("");
    }

    /**
     * 调用360 的登录
     */
    private void qh360Login() {
        // The reply arrives in mOnLoginListener, which also handles replies from the
        // switch-account screen.
        Matrix.invokeActivity(getActivity(), getLoginIntent(), mOnLoginListener);
    }

    /**
     * 使用360的进行支付
     * 支付结果见mPayCallback
     */
    private void qh360Pay(OrderParams orderParams) {
        Intent intent = getPayIntent(orderParams);
        Matrix.invokeActivity(getActivity(), intent, mPayCallback);
    }

    @Override
    protected String getVersion() {
        return VERSION;
    }

    @Override
    protected ConfigReader getConfigReader() {
        return new CommonConfigReader(getActivity());
    }

    @Override
    public int getChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public String getChannelName() {
        return CHANNEL_NAME;
    }

    @Override
    protected void doLogoutImpl() {
        switchAccount();
    }

    @Override
    protected FloatViewItem[] getFloatViewItemImpl() {
        // No custom float items are supplied, and showing the float view opens the 360 toolbar
        // through flowTool.
        return null;
    }

    @Override
    protected void showFloatViewImpl() {
        flowTool();
    }

    /**
     * 调用360的接口，释放sdk资源
     */
    public void onDestroy(final SDKInterface.CompleteCallBack callback) {
        Log.e(TAG, "release 360sdk resource");
        //SDk中SDK退出接口
        Matrix.destroy(getActivity());
        // The callback runs synchronously after Matrix.destroy returns, so it must not be null.
        callback.onComplete();
    }

    /**
     * 退出Back按键的响应函数
     *
     * @param listener 完成的回调
     * @return true：处理Back事件，退出渠道SDK完成后回调listener，进而退出客户端，false：不处理Back事件，由客户端自行退出
     */
    public boolean onKeyDown(int keyCode, KeyEvent event, CompleteCallBack listener) {

        boolean canHandle = false;

        // The listener is stored before the check so that mQuitCallback can reach it later. Each
        // call replaces the previous listener, even with null.
        mOnKeyDownCompleteListener = listener;

        //360 sdk 的退出
        if (isHasInit()
                && mOnKeyDownCompleteListener != null
                && keyCode == KeyEvent.KEYCODE_BACK) {
            // This branch runs only when the SDK is initialized, a listener is given and the key
            // is Back. Otherwise false is returned and the client exits on its own. The listener
            // is completed later by mQuitCallback, not here.
            Intent intent = getQuitIntent();
            Matrix.invokeActivity(getActivity(), intent, mQuitCallback);
            canHandle = true;
        }
        return canHandle;
    }

    private Intent getQuitIntent() {
        Bundle bundle = new Bundle();
        // Each intent builder reads the orientation string stored by CommonConfigReader back as a
        // boolean. The function_code extra selects which screen ContainerActivity shows, and each
        // builder uses its own code.
        bundle.putBoolean("screen_orientation", getInitConfig().get(CommonConfigReader.ORIENTATION).getBooleanValue());
        bundle.putInt("function_code", 2050);

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The login and switch-account intents differ only in function_code, and both ask for a
     * code-type response.
     */
    private Intent getLoginIntent() {
        Bundle bundle = new Bundle();
        //设置渠道初始化的参数，支持横竖屏显示等。
        bundle.putBoolean("screen_orientation", getInitConfig().get(CommonConfigReader.ORIENTATION).getBooleanValue());
        //设置登录页面是否背景透明的
        bundle.putBoolean("login_bg_transparent", IS_BG_TRANSPARENT);
        //设置token返回类型
        bundle.putString("response_type", RESPONSE_TYPE_CODE);
        // 生成登录页面Intent
        bundle.putInt("function_code", 257);

        // 生成登录页面Intent
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Only a "which" value of 2 completes the stored back-key listener. Any other value, or a
     * reply that fails to parse, leaves the client running.
     */
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            LogUtil.d(TAG, "mQuitCallback, data is " + data);


            JSONObject json;
            try {
                json = new JSONObject(data);
                int which = json.getInt("which");
                switch (which) {
                    case 2:
                    //用户关闭退出界面
                        getActivity().getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                // The null check is needed because onKeyDown can replace the
                                // listener with null before this posted task runs on the UI
                                // thread.
                                if(mOnKeyDownCompleteListener != null){
                                    mOnKeyDownCompleteListener.onComplete();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };



    // 登录流程的回调
    private IDispatcherCallback mOnLoginListener = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            LogUtil.d(TAG, "mLoginCallback, data is " + data);
            // parseAccessToken also sets mErrorNo, which the branch below reads, so it must run
            // first.
            String access_token = parseAccessToken(data);
            LogUtil.e(TAG,"access_token received:" + (access_token != null));
            // errno 0 means success, -1 means the user cancelled, and anything else, including
            // empty data or data without an errno, reports failure.
            if (mErrorNo == 0) {
                LogUtil.e(TAG, "Appid:" + Matrix.getAppId(getActivity()));
                CommonLoginParams loginParams = new CommonLoginParams();
                loginParams.setBasicParams("", access_token);
                // The 360 reply only yields the access token, and the core facade's server login
                // decides the final result through this callback.
                SDKCoreFacade.getInstance().loginCommonSDK(getActivity(), loginParams, new LoginTask.LoginCallBack() {

                    @Override
                    public void succeed(String msg) {
                        LogUtil.d(TAG, "login 360 succeed");

                        // The expected message is "userId;token;name" with at least three fields.
                        // For example, "u1;t1;Bob" sets the user ids to u1, the token to t1 and
                        // the name to Bob, while a message with fewer fields reports failure with
                        // the message itself.
                        String[] temp = msg.split(";");
                        if(temp.length >= 3){
                            mQihooUserId = temp[0];
                            mAccessToken = temp[1];
                            mAppUserId =  temp[0];
                            mAppUserName = temp[2];

                            // The query starts only after the fields are set because its intent
                            // sends mAccessToken and mQihooUserId. Its result is only logged and
                            // does not delay loginSucceed.
                            antiAddictionQuery();

                            loginSucceed(msg);
                        }else{
                            LogUtil.d(TAG, "login 360 failed, msg:" + msg);
                            loginFailed(msg);
                        }

                    }

                    @Override
                    public void failed(String msg) {
                        LogUtil.d(TAG, "login 360 failed, msg:" + msg);
                        loginFailed(msg);
                    }
                });
            } else if (-1 == mErrorNo) {
                loginCancelled();
            } else {
                loginFailed("登录失败");
            }
        }
    };

    /**
     * 360返回的参数处理，主要用来检查合法性
     * @param data 返回的json串
     */
    private String parseAccessToken(String data) {
        // Returns the token only when errno is 0 and data.access_token is present, and null
        // otherwise.
        String access_token = null;
        // Resetting here means an empty reply or one without errno is never judged by a previous
        // value. For example, empty data leaves 1, so the listener reports failure.
        mErrorNo = 1;
        if (!TextUtils.isEmpty(data)) {
            // to get the data
            boolean isCallbackParseOk = false;
            JSONObject json;
            try {
                json = new JSONObject(data);
                mErrorNo = json.getInt("errno");

                if (mErrorNo == 0) {
                    JSONObject content = json.getJSONObject("data");
                    if (content != null) {
                        access_token = content.getString("access_token");
                        isCallbackParseOk = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!isCallbackParseOk) {
                LogUtil.e(TAG, "error ");
            }
        }

        LogUtil.d(TAG, "access_token received=" + (access_token != null));
        return access_token;
    }



    /**
     * Builds the pay screen intent from the order and the fields set at login. The amount and rate
     * are turned into strings by String.valueOf, so their format follows the types of the
     * OrderParams getters.
     */
    protected Intent getPayIntent(OrderParams orderParams) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("screen_orientation", getInitConfig().get(CommonConfigReader.ORIENTATION).getBooleanValue());

        //设置必选参数
        bundle.putString("access_token", mAccessToken);
        // These values stay at their initial values until a server login succeeds, because only
        // the login success path sets them.
        bundle.putString("qihoo_user_id", mQihooUserId);

        bundle.putString("amount", String.valueOf(orderParams.getPrice()));
        LogUtil.e(TAG,"AMOUNT:" + bundle.getString("amount"));

        bundle.putString("rate", String.valueOf(orderParams.getExchangeRate()));
        bundle.putString("product_name", orderParams.getProductName());
        bundle.putString("product_id", orderParams.getProductId());

        //回调接口地址，通知用户支付结果
        bundle.putString("notify_uri", NOTIFICATION_URI_PRODUCT);
        bundle.putString("app_name",orderParams.getAppName());
        bundle.putString("app_user_name",mAppUserName);
        bundle.putString("app_user_id",mAppUserId);
        //设置可选参数
        bundle.putString("app_ext_1", "");
        bundle.putString("app_ext_2", "");
        // The base class's common order id is sent as app_order_id alongside the 360 order data.
        bundle.putString("app_order_id", getCommonOrderId());

        //生成支付页面Intent
        bundle.putInt("function_code", 1025);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);

        LogUtil.e(TAG,"bundle keys:" + bundle.keySet());

        return intent;
    }


    /**
     * 360支付的回调
     */
    protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            LogUtil.e(TAG, "mPayCallback, data is " + data);
            JSONObject jsonRes;
            try {
                jsonRes = new JSONObject(data);
                // error_code 状态码： 0 支付成功， -1 支付取消， 1 支付失败, -2 支付已下单
                int errorCode = jsonRes.getInt("error_code");
                LogUtil.e(TAG,"errorCode:" + errorCode);

                // Each known code maps to exactly one base-class result. Any other code, or a
                // reply that fails to parse, reports no pay result.
                switch (errorCode) {
                    case 0:
                        paySucceed("支付成功");
                        break;
                    case 1:
                        payFailed("支付失败");
                        break;
                    case -1:
                        payCancelled("支付取消");
                        break;
                    case -2:
                        payOrdered("支付已下单");
                        // error_msg is read after payOrdered, so a missing key reaches the catch
                        // only after the result has already been reported.
                        LogUtil.e(TAG,jsonRes.getString("error_msg"));
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void switchAccount() {
        Intent intent = getSwitchAccountIntent();
        Matrix.invokeActivity(getActivity(), intent, mOnLoginListener);

        // Logout is reported immediately while the switch-account screen is still open, and the
        // account the user then picks is handled by mOnLoginListener like a normal login.
        logoutSucceed();
    }

    private Intent getSwitchAccountIntent() {
        Bundle bundle = new Bundle();
        //设置渠道初始化的参数，支持横竖屏显示等。
        bundle.putBoolean("screen_orientation", getInitConfig().get(CommonConfigReader.ORIENTATION).getBooleanValue());
        //设置登录页面是否背景透明的
        bundle.putBoolean("login_bg_transparent", IS_BG_TRANSPARENT);
        //设置token返回类型
        bundle.putString("response_type", RESPONSE_TYPE_CODE);
        // 生成切换账号页面Intent
        bundle.putInt("function_code", 258);

        // 生成切换账号页面Intent
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * 工具栏
     */
    private void flowTool() {
        // The toolbar needs a logged-in user. Otherwise only a toast is shown and Matrix is not
        // called. The toolbar's reply is only logged.
        if (!isHasLogin()) {
            Toast.makeText(getActivity(), "请先登录后再试", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = getSettingIntent();
            Matrix.execute(getActivity(), intent, new IDispatcherCallback() {
                public void onFinished(String data) {
                    LogUtil.d(TAG, "flowTool data:" + data);
                }
            });
        }
    }

    /**
     * Carries only the orientation flag and the toolbar function code, with no user data.
     */
    private Intent getSettingIntent() {
        Bundle bundle = new Bundle();
        //设置渠道初始化的参数，支持横竖屏显示等。
        bundle.putBoolean("screen_orientation", getInitConfig().get(CommonConfigReader.ORIENTATION).getBooleanValue());

        //生成工具栏Intent
        bundle.putInt("function_code", 2053);

        //生成工具栏Intent
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }



    /**
     * 实名注册
     */
    public void realNameRegister(IDispatcherCallback... dispatcherCallback) {
        if (!isHasLogin()) {
            Toast.makeText(getActivity(), "请先登录后再试", Toast.LENGTH_LONG)
                    .show();
        } else {
            doSdkRealNameRegister(dispatcherCallback);
        }
    }

    protected void doSdkRealNameRegister(IDispatcherCallback... dispatcherCallback) {
        Intent intent = getRealNameRegisterIntent();
        // Only the first optional callback is used, and if none is given Matrix receives null.
        Matrix.invokeActivity(getActivity(), intent, dispatcherCallback.length > 0 ? dispatcherCallback[0]: null);
    }

    /**
     * Sends the stored mQihooUserId, which is why realNameRegister checks login before building
     * this intent.
     */
    private Intent getRealNameRegisterIntent() {
        Bundle bundle = new Bundle();
        //设置渠道初始化的参数，支持横竖屏显示等。
        bundle.putBoolean("screen_orientation", getInitConfig().get(CommonConfigReader.ORIENTATION).getBooleanValue());

        //是否背景透明
        bundle.putBoolean("login_bg_transparent", true);

        //设置可选参数
        bundle.putString("qihoo_user_id", mQihooUserId);
        //生成实名Intent
        bundle.putInt("function_code", 260);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * 防沉迷查询
     */
    private void antiAddictionQuery() {
        doAntiAddictionQuery( new IDispatcherCallback() {

            @Override
            public void onFinished(String result) {
                LogUtil.d(TAG,"antiAddictionQuery onFinished:arg0=" + result);

                // The string is either the status forwarded by doAntiAddictionQuery or "-1". Every
                // case only logs, so the query never changes the login outcome.
                switch (Integer.valueOf(result)) {
                    case -1:
                        LogUtil.d(TAG,"查询出错");
                        break;
                    case 0:
                        LogUtil.d(TAG,"查无此人");
                        break;
                    case 1:
                        LogUtil.d(TAG,"该用户为未成年人");
                        break;
                    case 2:
                        LogUtil.d(TAG,"该用户为成年人");
                        break;
                    default:
                        LogUtil.d(TAG,"查询出错");
                        break;
                }
            }
        });



    }

    /**
     * Runs the query through Matrix.execute and forwards content.ret[0].status as a string to the
     * first callback. For example, {"error_code":0,"content":{"ret":[{"status":2}]}} passes "2".
     * Empty data or a JSON error passes "-1", and a nonzero error_code passes nothing.
     */
    protected void doAntiAddictionQuery(final IDispatcherCallback... dispatcherCallback) {
        Intent intent = getAntiAddictionIntent();
        Matrix.execute(getActivity(), intent, new IDispatcherCallback() {

            @Override
            public void onFinished(String data) {
                LogUtil.d("demo,anti-addiction query result = " , data);
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject resultJson = new JSONObject(data);
                        int errorCode = resultJson.getInt("error_code");
                        if (errorCode == 0) {
                            JSONArray retData = resultJson.getJSONObject("content").getJSONArray("ret");
                            LogUtil.d(TAG, "ret data = " + retData);
                            int status = retData.getJSONObject(0).getInt("status");
                            LogUtil.d(TAG, "status = " + status);
                            // The length check lets callers pass no callback, in which case the
                            // status is parsed and logged only.
                            if (dispatcherCallback.length > 0) {
                                dispatcherCallback[0].onFinished(String.valueOf(status));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (dispatcherCallback.length > 0) {
                            dispatcherCallback[0].onFinished("-1");
                        }
                    }
                } else {
                    if (dispatcherCallback.length > 0) {
                        dispatcherCallback[0].onFinished("-1");
                    }
                }


            }
        });
    }

    private Intent getAntiAddictionIntent() {
        Bundle bundle = new Bundle();

        // Uses the token and user id stored by the server login, which is why antiAddictionQuery
        // runs only after they are set.
        bundle.putString("access_token", mAccessToken);
        bundle.putString("qihoo_user_id", mQihooUserId);

        bundle.putInt("function_code", 2052);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    @Override
    protected String getLoginSchemeVersion() {
        // Reports the login scheme version "2" to the base class, alongside the channel id and
        // name given above.
        return LOGIN_SCHEME_VERSION;
    }

}
