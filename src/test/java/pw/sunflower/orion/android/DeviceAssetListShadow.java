/*
 * Robolectric shadow for AssetManager from API 34 up: nativeList cuts each entry that
 * ShadowArscAssetManager10 lists at its first slash, so a folder's listing names each file and
 * subfolder once.
 */
package pw.sunflower.orion.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** AssetManager.list as a device answers it: the names of a folder's files and subfolders. */
@Implements(value = AssetManager.class, minSdk = 34)
public class DeviceAssetListShadow extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // LinkedHashSet drops repeats and keeps first-seen order: "data/a" and "data/b" both give
        // "data", which is listed once.
        Set<String> names = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
            names.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        }
        return names.toArray(new String[0]);
    }
}
