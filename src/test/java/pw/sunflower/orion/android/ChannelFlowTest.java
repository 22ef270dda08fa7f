/*
 * Runs GameActivity against stub channel SDKs and a local LoginServer, and checks the text
 * messages that reach the Unity side. Matrix keeps the intent of every screen the SDK opens and
 * answers each one with the JSON set through setAnswer for that screen's code, so a test picks an
 * outcome before triggering it. The tests cover login, anti-addiction query, pay, logout and
 * account switch, the toolbar and real-name screens, role info, back key and exit pages, an
 * invalid session and the update installer.
 */
package pw.sunflower.orion.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.brimemex.orion.abtest.PayInfo;
import com.brimemex.orion.abtest.PlatformManager;
import com.brimemex.orion.abtest.SDKFix;
import com.brimemex.orion.abtest.UIHandler;
import com.brimemex.orion.abtest.UpdateBroadcastReceiver;
import com.baidu.gamesdk.BDGameSDK;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tortatix.sdk.core.open.SDKBase;
import com.tortatix.sdk.core.open.UserInfo;

import cn.uc.gamesdk.UCGameSDK;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.LoginServer;
import tortatix.sdk.common.qh360.CommonSDK;

public class ChannelFlowTest extends OrionTest {

    /**
     * Static so that one LoginServer on DEFAULT_PORT serves every test in the class.
     */
    private static LoginServer loginServer;

    @BeforeClass
    public static void startLoginServer() throws Exception {
        loginServer = new LoginServer(LoginServer.DEFAULT_PORT);
        loginServer.start();
    }

    @AfterClass
    public static void stopLoginServer() {
        loginServer.stop();
    }

    /** Logs in through the Unity side's SDK_LOGIN and gives the uid from "login:success:3:<uid>:<token>:". */
    private static String login(GameActivity game) throws Exception {
        game.getUIHandler().sendMessage(UIHandler.SDK_LOGIN, null);
        // The uid is digits and the token is 32 lowercase hex characters. matches() needs the
        // whole message, including the trailing colon, to fit.
        Matcher m = Pattern.compile("login:success:3:(\\d+):([0-9a-f]{32}):").matcher(awaitUnity("login:"));
        assertTrue(m.matches());
        return m.group(1);
    }

    @Test
    public void loginSignsInOnceAndKeepsTheUser() throws Exception {
        GameActivity game = startGame().get();
        String uid = login(game);
        SDKBase sdk = SDKBase.getInstance(game);
        assertEquals("3_" + uid, sdk.getUserId());
        assertTrue(game.getPlatformManager().hasUser());
        int screens = Matrix.screens().size();
        // A second login while a user is held answers with the stored uid and token and opens no
        // new screen, as the unchanged screens count shows.
        game.getUIHandler().sendMessage(UIHandler.SDK_LOGIN, null);
        assertEquals("login:success:3:" + uid + ":" + sdk.getToken() + ":", awaitUnity("login:"));
        assertEquals(screens, Matrix.screens().size());
    }

    @Test
    public void loginCancelledFailedOrRefused() throws Exception {
        PlatformManager manager = startGame().get().getPlatformManager();
        // manager.login() gets the answer set for screen 257: errno -1 gives cancel, and another
        // errno gives fail with the message checked below.
        Matrix.setAnswer(257, "{\"errno\":-1}");
        manager.login();
        assertEquals("login:cancel", awaitUnity("login:"));
        Matrix.setAnswer(257, "{\"errno\":4009911,\"errmsg\":\"sign-in failed\"}");
        manager.login();
        assertEquals("login:fail:登录失败：登录失败", awaitUnity("login:"));
        // A sign-in answer whose code is empty fails with "no auth code", and no user is kept
        // after any of the three cases.
        Matrix.setAnswer(257, signIn(""));
        manager.login();
        assertEquals("login:fail:登录失败：no auth code", awaitUnity("login:"));
        assertFalse(manager.hasUser());
    }

    @Test
    public void antiAddictionQueryRunsWithTheLogin() throws Exception {
        String uid = login(startGame().get());
        // Login also opens a screen with function_code 2052 that carries the uid and a
        // 32-hex-digit token.
        Intent query = Matrix.screens().stream().filter(i -> i.getIntExtra("function_code", 0) == 2052).findFirst().get();
        assertEquals(uid, query.getStringExtra("qihoo_user_id"));
        assertTrue(query.getStringExtra("access_token").matches("[0-9a-f]{32}"));
    }

    @Test
    public void payStaysUnpaidUnlessPaid() throws Exception {
        GameActivity game = startGame().get();
        login(game);
        PayInfo info = new PayInfo();
        info.serial = "S-1";
        info.price = 60;
        info.server_id = "7";
        info.product = "钻石60";
        // Each row holds the answer for screen 1025, the expected result word and the expected
        // tail. An empty answer is registered as null and yields fail with an extra text after the
        // serial.
        String[][] answers = {{"", "fail", ":支付失败"}, {"{\"error_code\":0}", "success", ""},
                {"{\"error_code\":-1}", "cancel", ""}, {"{\"error_code\":-2,\"error_msg\":\"ordered\"}", "ordered", ""}};
        for (String[] answer : answers) {
            Matrix.setAnswer(1025, answer[0].isEmpty() ? null : answer[0]);
            game.getUIHandler().sendMessage(UIHandler.SDK_PAY, info);
            String message = awaitUnity("pay:");
            Intent pay = lastScreenIntent();
            assertEquals(1025, lastScreen());
            // The order id in the message must equal the app_order_id passed to the screen,
            // followed by serial S-1.
            assertEquals("pay:" + answer[1] + ":" + pay.getStringExtra("app_order_id") + ":S-1" + answer[2], message);
            assertEquals("60", pay.getStringExtra("amount"));
            assertEquals("10", pay.getStringExtra("rate"));
            assertEquals("钻石60", pay.getStringExtra("product_name"));
            assertEquals("60", pay.getStringExtra("product_id"));
            assertEquals("Orion", pay.getStringExtra("app_name"));
        }
    }

    @Test
    public void logoutReportsOnceAndTheSwitchedAccountLogsIn() throws Exception {
        GameActivity game = startGame().get();
        String uid = login(game);
        SDKBase sdk = SDKBase.getInstance(game);
        Matrix.setAnswer(258, "{\"errno\":-1}");
        sdk.logout();
        sdk.logout();
        // Both logouts open screen 258, and each gets the errno -1 answer.
        assertEquals(258, lastScreen());
        List<String> got = new ArrayList<>();
        // addAll returns true only when new messages arrived, so the size check runs after each
        // non-empty batch until three have come.
        waitFor(() -> got.addAll(UnityPlayer.takeMessages()) && got.size() == 3);
        // Only one logout:success is reported for the two calls, while each call ends in its own
        // login:cancel.
        assertEquals(Arrays.asList("logout:success", "login:cancel", "login:cancel"), got);
        // With a sign-in answer for another player, logging out leads to a fresh login whose uid
        // must differ from the first.
        Matrix.setAnswer(258, signIn("another player"));
        sdk.logout();
        Matcher m = Pattern.compile("login:success:3:(\\d+):.*").matcher(awaitUnity("log"));
        assertTrue(m.matches());
        assertNotEquals(uid, m.group(1));
    }

    @Test
    public void toolbarAndRealNameAskForALoginFirst() throws Exception {
        GameActivity game = startGame().get();
        CommonSDK sdk = (CommonSDK) SDKBase.getInstance(game);
        sdk.showFloatView();
        // Before login both calls show only a toast. reset clears it so the second check cannot
        // pass on the first toast.
        assertEquals("请先登录后再试", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        sdk.realNameRegister();
        assertEquals("请先登录后再试", ShadowToast.getTextOfLatestToast());
        String uid = login(game);
        sdk.showFloatView();
        // After login, the float view opens screen 2053 and real-name registration opens screen
        // 260 with the uid.
        assertEquals(2053, lastScreen());
        sdk.realNameRegister();
        assertEquals(260, lastScreen());
        assertEquals(uid, lastScreenIntent().getStringExtra("qihoo_user_id"));
    }

    @Test
    public void submitUserInfoHandsTheRoleToTheSdk() throws Exception {
        GameActivity game = startGame().get();
        game.getPlatformManager().submitUserInfo("r1", "勇者", "12", 3, "三区");
        // mUserInfo is private, so it is read by reflection to see what submitUserInfo stored.
        Field field = SDKBase.class.getDeclaredField("mUserInfo");
        field.setAccessible(true);
        UserInfo role = (UserInfo) field.get(SDKBase.getInstance(game));
        assertEquals("r1 勇者 12 3 三区", role.getRoleId() + " " + role.getRoleName() + " " + role.getLv() + " "
                + role.getZoneId() + " " + role.getZoneName());
    }

    @Test
    public void backKeyOpensTheQuitScreen() throws Exception {
        GameActivity game = startGame().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The manager consumes back and opens screen 2050, but it does not consume a volume key.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2050, lastScreen());
        shadowOf(game.getMainLooper()).idle();
        assertFalse(game.getPlatformManager().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, back));
        boolean[] completed = {false};
        // An answer of which 0 leaves the completion callback uncalled, while which 2 calls it.
        Matrix.setAnswer(2050, "{\"which\":0}");
        SDKBase.getInstance(game).onKeyDown(KeyEvent.KEYCODE_BACK, back, () -> completed[0] = true);
        shadowOf(game.getMainLooper()).idle();
        assertFalse(completed[0]);
        Matrix.setAnswer(2050, "{\"which\":2}");
        SDKBase.getInstance(game).onKeyDown(KeyEvent.KEYCODE_BACK, back, () -> completed[0] = true);
        waitFor(() -> completed[0]);
    }

    @Test
    public void resumeAfterAnAccountSwitchLogsOut() throws Exception {
        ActivityController<GameActivity> game = startGame();
        login(game.get());
        // The account switch happens while the game is paused; on resume the game reports
        // logout:success and keeps running.
        game.pause();
        Matrix.setAnswer(258, signIn("another player"));
        SDKBase.getInstance(game.get()).logout();
        awaitUnity("login:success");
        game.resume();
        assertEquals("logout:success", awaitUnity("logout:"));
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void resumeAfterTheSdkLostItsUserFinishes() throws Exception {
        ActivityController<GameActivity> game = startGame();
        login(game.get());
        game.pause();
        // Here the logout ends in cancel and leaves no user, so resume finishes the Activity.
        Matrix.setAnswer(258, "{\"errno\":-1}");
        SDKBase.getInstance(game.get()).logout();
        awaitUnity("login:cancel");
        game.resume();
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void ucExitPageLeavesOnlyOn702() {
        GameActivity game = startGame().get();
        // With exit code -703 the exit page keeps the float button shown; with -702 it hides the
        // button and calls System.exit(0).
        UCGameSDK.defaultSDK().setExitCode(-703);
        SDKFix.showUCExitPage(game);
        assertTrue(UCGameSDK.defaultSDK().isFloatButtonShown());
        int[] exit = {-1};
        // System.exit would end the test JVM, so a SecurityManager records the status and throws
        // instead. It allows every other permission and is removed in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            UCGameSDK.defaultSDK().setExitCode(-702);
            SDKFix.showUCExitPage(game);
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(UCGameSDK.defaultSDK().isFloatButtonShown());
        assertEquals(0, exit[0]);
    }

    @Test
    public void baiduInvalidSessionDropsTheUserAndLogsInAgain() throws Exception {
        GameActivity game = startGame().get();
        PlatformManager manager = game.getPlatformManager();
        login(game);
        SDKFix.SetBDSessionInvalidListener(manager);
        // Code 1 from the session listener changes nothing. Code 0 marks the session invalid,
        // drops the user and opens login screen 257 exactly once.
        BDGameSDK.getSessionInvalidListener().onResponse(1, "", null);
        assertFalse(SDKFix.invalidSession);
        int screens = Matrix.screens().size();
        BDGameSDK.getSessionInvalidListener().onResponse(0, "", null);
        assertTrue(SDKFix.invalidSession);
        assertFalse(manager.hasUser());
        assertEquals(257, lastScreen());
        assertEquals(screens + 1, Matrix.screens().size());
        // The flag clears once the new login succeeds, and the toast tells the player the session
        // ended.
        awaitUnity("login:success");
        assertFalse(SDKFix.invalidSession);
        assertEquals("在其它设备登陆或会话失效，请重新启动游戏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedUpdateStartsTheInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/orion.apk"))
                .setDestinationUri(Uri.parse("file:///sdcard/orion.apk")));
        // The receiver's download reference is stored under "reference" in the AppUpdateManager
        // preferences; the id + 1 broadcast belongs to another download and starts nothing.
        app.getSharedPreferences("AppUpdateManager", Context.MODE_PRIVATE).edit().putLong("reference", id).commit();
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        new UpdateBroadcastReceiver().onReceive(app, complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        assertNull(shadowOf(app).getNextStartedActivity());
        new UpdateBroadcastReceiver().onReceive(app, complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The matching id starts a VIEW intent for the downloaded file with the package-archive
        // type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file:///sdcard/orion.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
