package uni.plugin.upgrateapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgrateUtilsTest {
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
    private UpgrateUtils module;

    @Before
    public void setUp() {
        module = new UpgrateUtils();
        module.mUniSDKInstance = new WXSDKInstance(Robolectric.buildActivity(PandoraEntry.class).setup().get());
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
        JSONObject ok = testText("Li", "30");
        assertEquals("合格姓名：Li, 年龄：30", ok.getString("code"));
        assertEquals("true", ok.getString("success"));
        JSONObject tooOld = testText("Li", "31");
        assertEquals("不合格", tooOld.getString("code"));
        assertNull(tooOld.get("success"));
        assertEquals("输入无效", testText("Li", "").getString("code"));
        assertEquals("输入无效", testText(null, "3").getString("code"));
    }

    @Test
    public void testSyncFuncAnswersSuccess() {
        assertEquals("success", module.testSyncFunc().getString("code"));
    }
}
