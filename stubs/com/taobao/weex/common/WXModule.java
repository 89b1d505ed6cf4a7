// Stand-in for the JS app runtime (not served by any registry): the base of a weex-style module.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.common.UniModule;

public class WXModule extends UniModule {
    public WXSDKInstance mWXSDKInstance;
}
