package pw.sunflower.orion.android;

import com.brimemex.orion.abtest.PayInfo;
import com.brimemex.orion.abtest.ResManager;
import com.brimemex.orion.abtest.UIHandler;

import java.io.File;

import org.junit.Test;

import stubs.LoginServer;

/**
 * The start: Android creates the game's Activity, and this example does the Unity engine's part,
 * calling into the plug-in as the game's scripts would. Every message that the game gets is
 * printed by the UnityPlayer stand-in ("Unity <- ..."). Run: mvn -q test -Dtest=UnityExample
 */
public class UnityExample extends OrionTest {

    @Test
    public void play() throws Exception {
        // Uses the same port as ChannelFlowTest's server.
        LoginServer loginServer = new LoginServer(LoginServer.DEFAULT_PORT);
        loginServer.start();
        try {
            GameActivity game = startGame().get();
            // Each step waits for Unity's answer before the next call, as the game's scripts
            // would.
            awaitUnity("init:");
            UIHandler ui = game.getUIHandler();

            ui.sendMessage(UIHandler.SDK_LOGIN, null);
            awaitUnity("login:");
            // The role is handed over after login, once the login answer has arrived.
            game.getPlatformManager().submitUserInfo("10001", "Orion", "12", 1, "一区");

            PayInfo diamonds = new PayInfo();
            diamonds.serial = "order-1";
            diamonds.price = 60;
            diamonds.server_id = "1";
            diamonds.product = "钻石60";
            diamonds.product_desc = "60 钻石";
            ui.sendMessage(UIHandler.SDK_PAY, diamonds);
            awaitUnity("pay:");

            ResManager res = game.getResManager();
            String folder = new File(game.getFilesDir(), "res").getPath();
            System.out.println("Unity -> getResFileCount: " + res.getResFileCount(folder));
            String unpacked;
            // Ends on the first "OK", which unzipResFileOneByOne gives once every file is
            // unpacked.
            do {
                unpacked = res.unzipResFileOneByOne(folder);
                System.out.println("Unity -> unzipResFileOneByOne: " + unpacked);
            } while (!unpacked.equals("OK"));
            // trim() drops the newline that unpacking writes after the version.
            System.out.println("Unity -> ver.txt: " + res.getExternalTextContent(new File(folder, "ver.txt")).trim());
        } finally {
            loginServer.stop();
        }
    }
}
