/*
 * Robolectric tests of GameActivity's life cycle, each starting from the state that OrionTest
 * resets. Starting the game shows a splash image, sends Unity its init result and initialises the
 * 360 Matrix. The PlatformManager answers fixed channel queries, and UIHandler messages drive a
 * single Toast. A resume with unmounted storage shows a dialog that cannot be cancelled, and
 * destroy releases Matrix.
 */
package pw.sunflower.orion.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.brimemex.orion.abtest.PlatformManager;
import com.brimemex.orion.abtest.UIHandler;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends OrionTest {

    @Test
    public void startShowsSplashAndInitialisesThe360Sdk() throws Exception {
        GameActivity game = startGame().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ImageView);
        assertNotNull(game.getUIHandler());
        assertNotNull(game.getResManager());
        // freshApp already drained Unity's messages, so this list holds only what the start sent,
        // and it must be exactly one message.
        assertEquals(Arrays.asList("init:success"), UnityPlayer.takeMessages());
        assertTrue(Matrix.isInitialized());
    }

    @Test
    public void channelQueries() {
        PlatformManager manager = startGame().get().getPlatformManager();
        assertEquals(3, manager.getChannelID());
        assertEquals("1.0.0", manager.getVersion());
        // Every module number from 1 to 8 must answer false.
        for (int module = 1; module <= 8; module++) {
            assertFalse(manager.isModuleAvailable(module));
        }
        assertTrue(manager.waitForMethod("login"));
        assertFalse(manager.hasUser());
    }

    @Test
    public void toastsShowUpdateAndHide() throws Exception {
        UIHandler handler = startGame().get().getUIHandler();
        handler.sendMessage(UIHandler.SHOW_TOAST, "one");
        // waitFor idles the main looper between checks, which lets the handler process the queued
        // message before the toast text is compared.
        waitFor(() -> "one".equals(ShadowToast.getTextOfLatestToast()));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        handler.sendMessage(UIHandler.SHOW_LONG_TOAST, "two");
        waitFor(() -> "two".equals(ShadowToast.getTextOfLatestToast()));
        // The long toast reuses the same Toast object, changing its text and duration instead of
        // showing a new one.
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        handler.sendMessage(UIHandler.HIDE_TOAST, null);
        waitFor(() -> shadowOf(toast).isCancelled());
    }

    @Test
    public void resumeWithoutStorageShowsTheDialogAndStops() throws Exception {
        // setup() already resumed with storage mounted, so pausing first lets resume() run the
        // resume path again once storage reads as unmounted.
        ActivityController<GameActivity> game = startGame().pause();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        game.resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(game.get().getString(R.string.orion_sdcard_title), shadow.getTitle().toString());
        assertEquals(game.get().getString(R.string.orion_sdcard_error), shadow.getMessage().toString());
        assertEquals(game.get().getString(R.string.orion_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so Back or a touch outside the dialog does not dismiss it.
        assertFalse(shadow.isCancelable());
    }

    @Test
    public void destroyReleasesThe360Sdk() {
        // The controller walks the life cycle in Android's order, and the activity must clear
        // Matrix's initialised flag somewhere on that path.
        startGame().pause().stop().destroy();
        assertFalse(Matrix.isInitialized());
    }
}
