/*
 * Tests ResManager unpacking bundled assets into a temporary folder. unzipResFile copies
 * everything only when ver.txt names an older version or another branch. The one-by-one path
 * counts the entries, clears old files and decodes lzma entries into prefab files. A failing lzma
 * entry comes from a separate asset package.
 */
package pw.sunflower.orion.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.brimemex.orion.abtest.ResManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

public class ResManagerTest extends OrionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void unpackAllCopiesOnlyANewerVersionOrAnotherBranch() throws Exception {
        ResManager res = startGame().get().getResManager();
        String out = folder.getRoot().getPath();
        File readme = new File(out, "data/readme.txt");
        assertEquals("OK", res.unzipResFile(out));
        assertEquals("2 main\n", read(new File(out, "ver.txt")));
        assertTrue(readme.isFile());
        assertTrue(new File(out, "lzmaprefab/hero.lzma").isFile());
        readme.delete();
        // Same version and branch as recorded, so nothing is copied and the deleted readme stays
        // gone.
        assertEquals("OK", res.unzipResFile(out));
        assertFalse(readme.exists());
        write(new File(out, "ver.txt"), "1 main");
        // Recorded version 1 is older than 2, so the copy runs again.
        assertEquals("OK", res.unzipResFile(out));
        assertTrue(readme.delete());
        write(new File(out, "ver.txt"), "2 beta");
        // Same version on another branch, so it copies; only the file is checked here, not the
        // answer.
        res.unzipResFile(out);
        assertTrue(readme.isFile());
        assertTrue(readme.delete());
        write(new File(out, "ver.txt"), "");
        // An empty ver.txt counts as no version recorded, so everything is copied.
        assertEquals("OK", res.unzipResFile(out));
        assertTrue(readme.isFile());
    }

    @Test
    public void unpackOneByOneDecodesLzmaAndEnds() throws Exception {
        ResManager res = startGame().get().getResManager();
        String out = folder.getRoot().getPath();
        new File(out, "data").mkdirs();
        write(new File(out, "data/old.txt"), "old");
        // There are three entries to unpack, and the count call also deleted data/old.txt,
        // clearing what an earlier unpack left.
        assertEquals(3, res.getResFileCount(out));
        assertFalse(new File(out, "data/old.txt").exists());
        Set<String> unpacked = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Each call unpacks one entry and answers its path; a set is used because the order is
            // not checked.
            unpacked.add(res.unzipResFileOneByOne(out));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("/ver.txt", "/data/readme.txt", "/lzmaprefab/hero.lzma")), unpacked);
        StringBuilder prefab = new StringBuilder();
        // hero.lzma decodes to 200 copies of this line and is written as prefab/hero.unity3d, with
        // the lzma copy removed.
        for (int i = 0; i < 200; i++) {
            prefab.append("UnityFS prefab placeholder\n");
        }
        assertEquals(prefab.toString(), read(new File(out, "prefab/hero.unity3d")));
        assertFalse(new File(out, "lzmaprefab/hero.lzma").exists());
        // Once all entries are done the call answers OK, and it keeps doing so when called again.
        assertEquals("OK", res.unzipResFileOneByOne(out));
        assertEquals("OK", res.unzipResFileOneByOne(out));
    }

    @Test
    public void brokenLzmaAnswersIOExceptionAndLeavesNoFile() throws Exception {
        // A separate AssetManager over the test package, handed out with its own Resources by a
        // ContextWrapper, so this ResManager unpacks that package's entries instead of the app's.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(new File("target/test-assets.ap_").getAbsolutePath());
        Resources app = RuntimeEnvironment.getApplication().getResources();
        Resources resources = new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        ResManager res = new ResManager(context, startGame().get().getUIHandler());
        String out = folder.getRoot().getPath();
        assertEquals(2, res.getResFileCount(out));
        Set<String> answers = new HashSet<>();
        // The order is open, so both answers are gathered; one must be IOException, and no partial
        // prefab/broken.unity3d may be left behind.
        answers.add(res.unzipResFileOneByOne(out));
        answers.add(res.unzipResFileOneByOne(out));
        assertTrue(answers.contains("IOException"));
        assertFalse(new File(out, "prefab/broken.unity3d").exists());
    }

    @Test
    public void externalTextContent() throws Exception {
        ResManager res = startGame().get().getResManager();
        File file = folder.newFile("note.txt");
        write(file, "3 main");
        assertEquals("3 main", res.getExternalTextContent(file));
        // A missing file answers with the text Error instead of throwing.
        assertEquals("Error", res.getExternalTextContent(new File(folder.getRoot(), "missing.txt")));
    }
}
