// Stand-in for the JS app runtime (not served by any registry): the page instance a module runs in.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    /** The Activity that shows the JS page. */
    public Context getContext() {
        return context;
    }
}
