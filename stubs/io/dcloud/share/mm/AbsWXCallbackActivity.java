// Stand-in for the JS app runtime's WeChat callback activity (WeChat sign-in and share are not
// rebuilt): it takes the callback and finishes.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes without reading the WeChat callback intent, unlike the runtime's class.
        finish();
    }
}
