/*
 * Tests the upgrade module, which is attached to a started PandoraEntry activity. A local HTTP
 * server on a free loopback port serves a known byte array as /app.apk. startUpdate builds an
 * options object, opens the update dialog and returns it, so tests can read its views and click
 * its buttons. Download results arrive from another thread, so waitFor polls while idling the main
 * looper. assertInstallAsked checks both the install intent and that the saved file matches the
 * served bytes.
 */
package uni.plugin.upgrateapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uni.plugin.upgrateapp.R;

@RunWith(RobolectricTestRunner.class)
public class UpgrateUtilsTest {
    /**
     * Every payload the module passes to callback, through either invoke method, is kept in order.
     * testText reads the last one.
     */
    private final List<Object> answers = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }
    };
    private final byte[] apk = new byte[100_000];
    private UpgrateUtils module;
    private HttpServer server;
    private String apkUrl;

    @Before
    public void setUp() throws Exception {
        module = new UpgrateUtils();
        module.mUniSDKInstance = new WXSDKInstance(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        // The array is otherwise all zeros. A non-zero last byte means a file that lost or zeroed
        // its tail won't compare equal.
        apk[99_999] = 7;
        // FileProvider keeps each authority's root for the process; each test here has a new files dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the system pick a free port, which 397 reads back into apkUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length equals the array length, so the client sees the full size before
            // reading the body.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds. Each round idles the main looper so
     * results posted from the download thread can run. The final assert turns a timeout into a
     * failure.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * downUrl is set first, so a "downUrl" pair from the caller replaces it, as at 464. The pairs
     * must have even length, or keysAndValues[i + 1] throws.
     */
    private Dialog startUpdate(String... keysAndValues) {
        JSONObject options = new JSONObject();
        options.put("downUrl", apkUrl);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        module.startUpdate(options, callback);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void assertInstallAsked() throws Exception {
        // getNextStartedActivity consumes the intent it returns. This is why 481 waits with
        // peekNextStartedActivity, which leaves the intent in place.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk");
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void startUpdateShowsItsOptionsDownloadsAndAsksToInstall() throws Exception {
        Dialog dialog = startUpdate("title", "新版本", "verCode", "2.0.1", "con", "1.修复\n2.优化",
                "updateBtnText", "马上更新", "btnBgColor", "#00FF4F", "hidCancelbtn", "true", "downMsgTip", "下载中");
        assertEquals("新版本", text(dialog, R.id.tv_title));
        assertEquals("2.0.1", text(dialog, R.id.tv_version));
        assertEquals("1.修复\n2.优化", text(dialog, R.id.tv_content));
        assertEquals("马上更新", text(dialog, R.id.btn_confirm));
        // The colour #00FF4F is expected back as fully opaque, 0xFF00FF4F.
        assertEquals(0xFF00FF4F, ((ColorDrawable) dialog.findViewById(R.id.btn_confirm).getBackground()).getColor());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());

        dialog.findViewById(R.id.btn_confirm).performClick();
        // The tip text is shown on the click, before the download has finished.
        assertEquals("下载中", text(dialog, R.id.tv_tip));
        waitFor(() -> !dialog.isShowing());
        assertInstallAsked();
    }

    @Test
    public void cancelForcedUpdateAndFailedDownload() throws Exception {
        Dialog dialog = startUpdate("cancelText", "以后再说");
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());

        Dialog forced = startUpdate("updateForce", "true");
        assertEquals(View.GONE, forced.findViewById(R.id.btn_cancel).getVisibility());
        // A forced update can't be dismissed with back, and it hides the cancel button.
        forced.onBackPressed();
        assertTrue(forced.isShowing());

        Dialog failing = startUpdate("downUrl", "http://127.0.0.1:1/app.apk");
        View confirm = failing.findViewById(R.id.btn_confirm);
        confirm.performClick();
        // Nothing is expected to listen on port 1. The confirm button turning enabled again marks
        // the failed download, after which the retry text shows and the dialog stays open.
        waitFor(confirm::isEnabled);
        assertEquals("下载失败，请重试", text(failing, R.id.tv_tip));
        assertTrue(failing.isShowing());
    }

    @Test
    public void gotoNativePageRunsItsSampleUpdateInTheBackground() throws Exception {
        // TEST_APK_URL is static, so it keeps this local server's address for later tests in the
        // same process.
        UpgrateUtils.TEST_APK_URL = apkUrl;
        module.gotoNativePage();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("更新内容0012", text(dialog, R.id.tv_title));
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Here the dialog closes on confirm and the download runs on. The test waits for the
        // install intent without consuming it.
        assertFalse(dialog.isShowing());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertInstallAsked();
    }

    private JSONObject testText(String name, String age) {
        JSONObject options = new JSONObject();
        options.put("name", name);
        options.put("age", age);
        module.testText(options, callback);
        return (JSONObject) answers.get(answers.size() - 1);
    }

    @Test
    public void testTextGivesItsThreeAnswers() {
        // Age 30 passes and 31 does not, so 30 is the highest accepted age. An empty age or a null
        // name gives the invalid answer instead.
        JSONObject ok = testText("Li", "30");
        assertEquals("合格姓名：Li, 年龄：30", ok.getString("code"));
        assertEquals("true", ok.getString("success"));
        JSONObject tooOld = testText("Li", "31");
        assertEquals("不合格", tooOld.getString("code"));
        // A failing answer has no success entry, not a false one.
        assertNull(tooOld.get("success"));
        assertEquals("输入无效", testText("Li", "").getString("code"));
        assertEquals("输入无效", testText(null, "3").getString("code"));
    }

    @Test
    public void testSyncFuncAnswersSuccess() {
        assertEquals("success", module.testSyncFunc().getString("code"));
    }
}
