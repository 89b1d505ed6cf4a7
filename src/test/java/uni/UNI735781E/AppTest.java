/*
 * Checks the app's manifest under Robolectric: the launcher intent resolves to the PandoraEntry
 * host, and WXEntryActivity is exported and closes itself right after setup.
 */
package uni.UNI735781E;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uni.UNI735781E.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherIsTheHostEntry() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // getLaunchIntentForPackage gives null when no launcher activity is declared. The test
        // then fails with a NullPointerException rather than an assertion.
        assertEquals(PandoraEntry.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void weChatCallbackIsExportedAndTakesTheCallback() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(
                new ComponentName(BuildConfig.APPLICATION_ID, WXEntryActivity.class.getName()), PackageManager.GET_META_DATA);
        assertTrue(info.exported);
        // setup() runs create, start and resume, so the activity must already be finishing by the
        // end of its first resume.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
