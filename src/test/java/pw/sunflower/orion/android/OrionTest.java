package pw.sunflower.orion.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tortatix.sdk.core.db.RecordDao;
import com.tortatix.sdk.core.open.SDKBase;
import com.tortatix.sdk.core.open.SDKCoreFacade;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** A fresh app for each test: the SDK's singletons dropped, 360 and Unity forgotten. */
@RunWith(RobolectricTestRunner.class)
public abstract class OrionTest {

    @Before
    public void freshApp() throws Exception {
        // Clearing these statics makes the next getInstance build a new object instead of reusing
        // one from an earlier test.
        clearStatic(SDKBase.class, "sInstance");
        clearStatic(RecordDao.class, "instance");
        SDKCoreFacade.getInstance().getAccount().set(null, null);
        Matrix.reset();
        // Drops messages left by an earlier test, so awaitUnity only sees this test's messages.
        UnityPlayer.takeMessages();
        // Resuming checks external storage, and an unmounted card stops the game with a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The game's Activity, created, started and resumed as Android does. */
    protected static ActivityController<GameActivity> startGame() {
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Runs the main thread's queue until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is tried before each idle. The 10 ms sleep gives other threads time
        // between rounds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the first Unity message that starts with the prefix; those before it are dropped. */
    protected static String awaitUnity(String prefix) throws Exception {
        List<String> got = new ArrayList<>();
        waitFor(() -> {
            got.addAll(UnityPlayer.takeMessages());
            return got.stream().anyMatch(m -> m.startsWith(prefix));
        });
        return got.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
    }

    /** 360's sign-in answer for a player with this auth code. */
    protected static String signIn(String authCode) {
        // The auth code goes into the JSON unescaped, so it must not hold a quote or backslash. An
        // empty code gives an empty access_token.
        return "{\"errno\":0,\"data\":{\"access_token\":\"" + authCode + "\"}}";
    }

    /** The intent of the last 360 screen opened. */
    protected static Intent lastScreenIntent() {
        // Throws if no 360 screen has been opened yet.
        return Matrix.screens().get(Matrix.screens().size() - 1);
    }

    /** The function code of the last 360 screen opened. */
    protected static int lastScreen() {
        // 0 when the intent carries no function code.
        return lastScreenIntent().getIntExtra("function_code", 0);
    }
}
