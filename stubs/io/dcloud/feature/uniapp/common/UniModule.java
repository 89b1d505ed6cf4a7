// Stand-in for the JS app runtime (not served by any registry): the base of a module; the runtime
// hands it its page instance and routes the Activity's lifecycle and permission results to it.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mUniSDKInstance;

    public void onActivityCreate() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onActivityPause() {}

    public void onActivityResume() {}

    public void onActivityDestroy() {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
