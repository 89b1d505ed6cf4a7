/*
 * Adds no behaviour of its own; AbsWXCallbackActivity handles every callback.
 */
package uni.UNI735781E.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{}
