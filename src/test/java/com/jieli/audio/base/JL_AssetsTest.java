/*
 * Checks copyFileToDest on three cases: an asset that exists, an asset name that does not, and a
 * destination that cannot take the copy. The result is read from the returned code and from the
 * files left in the cache folder.
 */
package com.jieli.audio.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class JL_AssetsTest {

    @Test
    public void copiesTheShippedAssetAndMissesAnUnknownOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder is not created beforehand, so a return of 0 with the file present shows that
        // the copy makes the folder itself.
        File folder = new File(context.getCacheDir(), "copied");
        JL_Assets assets = new JL_Assets(context);
        assertEquals(0, assets.copyFileToDest("user_agreement.html", folder.getPath()));
        // The copy must match the asset source byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/user_agreement.html")),
                Files.readAllBytes(new File(folder, "user_agreement.html").toPath()));
        // No temporary file is left behind after a successful copy.
        assertFalse(new File(folder, "user_agreement.html.tmp").exists());

        // An unknown asset returns 110 and leaves no partial file in the folder.
        assertEquals(110, assets.copyFileToDest("missing.html", folder.getPath()));
        assertFalse(new File(folder, "missing.html").exists());

        // A destination that is a file, not a folder, can't take the copy.
        File notAFolder = new File(context.getCacheDir(), "plain.txt");
        Files.write(notAFolder.toPath(), new byte[]{1});
        assertEquals(111, assets.copyFileToDest("user_agreement.html", notAFolder.getPath()));
    }
}
