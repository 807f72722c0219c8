/*
 * Checks that the application's onCreate deletes a leftover downloaded package from the app's
 * Downloads directory, unless the "pending_app_version" preference in "app_ui" names a version
 * newer than the app's own. onCreate is called twice on the same instance, with and without that
 * preference.
 */
package com.welmeto.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BocoApplicationTest {
    @Test
    public void startDeletesLeftoverPackageUnlessNewerVersionIsPending() throws Exception {
        BocoApplication app = (BocoApplication) RuntimeEnvironment.getApplication();
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BOCO-2.apk");

        // The pending version is set far above any installed one; commit() writes at once, so
        // onCreate reads it.
        app.getSharedPreferences("app_ui", Context.MODE_PRIVATE).edit()
                .putString("pending_app_version", "V9.99.999_20991231_000000").commit();
        assertTrue(apk.createNewFile());
        app.onCreate();
        assertTrue("a newer version is still pending", apk.exists());

        app.getSharedPreferences("app_ui", Context.MODE_PRIVATE).edit()
                .remove("pending_app_version").commit();
        app.onCreate();
        assertFalse(apk.exists());
    }
}
