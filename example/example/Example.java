// The README's example, no test: it does the JS app runtime's part under Robolectric. It opens the
// launcher, creates the module named on the command line on it, calls the named method with the JSON
// given and a callback that prints each payload, then lets the activity or service that the call
// started run, printing which it was.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class Example {
    public static void main(String[] args) {
        // JUnitCore builds the test class itself, so the command-line arguments reach it through
        // system properties. The module and method names are required, and a missing JSON argument
        // becomes an empty object.
        System.setProperty("example.module", args[0]);
        System.setProperty("example.method", args[1]);
        System.setProperty("example.json", args.length > 2 ? args[2] : "{}");
        // Runs Run under Robolectric and prints each failure's stack trace. The exit status is 0
        // only when the run succeeded.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Implements both callback interfaces so one object can fill either kind of callback
         * parameter. Every payload it receives is printed as JSON.
         */
        static class Printer implements JSCallback, UniJSCallback {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Keep-alive callbacks are printed the same way as single ones.
                invoke(data);
            }
        }

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // the user allows what the app asks for
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            Activity page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
            String module = System.getProperty("example.module");
            // The name Plug maps to com.quanovex.uni_tencent_call.Plug, and any other name is
            // looked up in uni.plugin.upgrateapp.utils. The class needs a public no-argument
            // constructor and must be a UniModule, or the cast throws.
            UniModule instance = (UniModule) Class.forName(module.equals("Plug")
                    ? "com.quanovex.uni_tencent_call.Plug" : "uni.plugin.upgrateapp.utils." + module)
                    .getDeclaredConstructor().newInstance();
            // Both SDK-instance fields get the same WXSDKInstance built on the launcher activity.
            // A module written against either base class therefore finds the same context.
            instance.mUniSDKInstance = new WXSDKInstance(page);
            if (instance instanceof WXModule) {
                ((WXModule) instance).mWXSDKInstance = instance.mUniSDKInstance;
            }
            String json = System.getProperty("example.json");
            // getMethods lists public methods, inherited ones included. Every one with the given
            // name and either JS annotation is called, so overloads are all invoked in turn.
            for (Method method : instance.getClass().getMethods()) {
                if (!method.getName().equals(System.getProperty("example.method"))
                        || method.getAnnotation(JSMethod.class) == null && method.getAnnotation(UniJSMethod.class) == null) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Arguments are chosen by parameter type. For a method taking (String,
                    // JSCallback), the String gets the raw JSON text and the callback gets a
                    // Printer. Any other class, such as JSONObject, gets the parsed JSON.
                    args[i] = types[i] == String.class ? json : types[i].isInterface() ? new Printer() : JSON.parseObject(json);
                }
                Object answer = method.invoke(instance, args);
                if (answer != null) {
                    System.out.println("returned: " + JSON.toJSONString(answer));
                }
            }
            Map<String, ServiceController<?>> services = new HashMap<>();
            // Twenty rounds of 500 ms advance the main looper by 10 s of simulated time, so
            // delayed posts such as a one-second timer get to fire.
            for (int round = 0; round < 20; round++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // Only one started activity is taken per round. An intent without a component,
                // such as a settings action, is printed but not launched.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    System.out.println("started activity: " + next.getComponent().getClassName());
                    Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                } else if (next != null) {
                    System.out.println("started: " + next);
                }
                // Drains every service start queued during the round, not just one.
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                    String name = service.getComponent().getClassName();
                    // One controller is kept per service class, so later starts reach the same
                    // created service as they would on a device. The round number serves as the
                    // start id.
                    if (!services.containsKey(name)) {
                        System.out.println("started service: " + name);
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                    }
                    services.get(name).withIntent(service).startCommand(0, round);
                }
            }
        }
    }
}
