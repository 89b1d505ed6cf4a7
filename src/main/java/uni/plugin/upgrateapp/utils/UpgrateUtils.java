/*
 * Exposes methods to uni-app JavaScript: two test methods that return JSON, and an update flow
 * that shows an update dialog built from a JSON options object. startUpdate creates a Handler,
 * then updateByApkUrl stores the context and options in fields and sends message 1004. The handler
 * reads those fields, passes every recognised key to an AppUpdateManager.Builder in
 * createBuilderView and builds it. gotoNativePage runs the same flow with fixed options. The
 * fields mContext, mObjJsonOpts and mhandler link these steps, so initHandler must run before any
 * message is sent.
 */
package uni.plugin.upgrateapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Iterator;
import java.util.Map;

import uni.plugin.upgrateapp.utils.appupdate.AppUpdateManager;
import uni.plugin.upgrateapp.utils.appupdate.utils.ImageUtil;

public class UpgrateUtils extends UniModule {
    String TAG = "UpgrateUtils";

    /**
     * Keys read from the options object passed to testText.
     */
    String NAME = "name";
    String AGE = "age";



    /**
     * Valid when name is non-empty and age parses to an int in 0..30 inclusive. For example, age
     * "25" gives a "合格" code plus success "true". Age "31" or "abc" (parsed as -1) gives "不合格",
     * and a missing or empty field gives "输入无效". Only the passing case sets success.
     */
    @UniJSMethod(uiThread = true)
    public void testText(JSONObject options, UniJSCallback callback) {
        Log.i(TAG,"调用成功0418");
        String name = options.getString(NAME);
        String age = options.getString(AGE);
        JSONObject data = new JSONObject();
        if (name == null || name.isEmpty() || age == null || age.isEmpty()) {
            data.put("code", "输入无效");
        } else {
            int ageValue;
            try {
                ageValue = Integer.parseInt(age);
            } catch (NumberFormatException e) {
                ageValue = -1;// 非数字的年龄不合格
            }
            if (ageValue >= 0 && ageValue <= 30) {
                data.put("code", "合格姓名：" + name + ", 年龄：" + ageValue);
                data.put("success", "true");
            } else {
                data.put("code", "不合格");
            }
        }
        callback.invoke(data);
    }

    /**
     * With uiThread false the result is returned directly to the JavaScript caller as the call's
     * value, not through a callback.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc(){
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    public static String TEST_APK_URL="https://updates.example/app/develop/app.apk";

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private Bitmap topPicBitmap,confirmPicBitmap, progressBarBitmap,cancelPicBitmap;
    private static String [] arrayContent = {"1、实现apkUrl形式的版本更新功能","2、实现stream形式的版本更新功能","3、优化用户体验","4、修复一些bug"};

    private String topFilePath = "/storage/emulated/0/Android/data/io.dcloud.HBuilder/images/update.png";

    /**
     * A callback that ignores both invoke variants, passed by gotoNativePage, which has no
     * JavaScript caller to answer.
     */
    UniJSCallback mCallback = new UniJSCallback() {
        @Override
        public void invoke(Object o) {

        }

        @Override
        public void invokeAndKeepAlive(Object o) {

        }
    };

    /**
     * Builds a fixed options object and sends it through startUpdate, the same path that
     * JavaScript-supplied options take. It requires an Activity context because createBuilderView
     * casts the context to Activity.
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(){
        Log.e(TAG,"mUniSDKInstance = " + mUniSDKInstance);
        Log.e(TAG," mUniSDKInstance.getContext() = " + mUniSDKInstance.getContext());
        if (null != mUniSDKInstance && mUniSDKInstance.getContext() instanceof Activity) {
            JSONObject data = new JSONObject();
            data.put("title", "更新内容0012");

            data.put("downUrl", TEST_APK_URL);
            String str1="bug修复\n" +
                    "1.解决问题3331\n" +
                    "2.解决问题2\n" +
                    "3.解决问题3\n" +
                    "1.修复身份证登陆问题\n" +
                    "2.修复其他问题\n" +
                    "3.优化页面功能\n" +
                    "1.修复身份证登陆问题\n" +
                    "2.修复其他问题\n" +
                    "3.优化页面功能\n";

            data.put("con", str1);
            data.put("verCode", "20210415");
            data.put("updateBtnText", "赶快更新");
            data.put("cancelText", "考虑考虑");
            data.put("downMsgTip", "资源下载中，请耐心等待");
            data.put("btnBgColor", "#00FF4F");
            data.put("cancelBgColor", "#060505");
            data.put("downloadBackgroud", "true");
            data.put("hidCancelbtn", "false");


            // The keys set above are handled by createBuilderView. Booleans are passed as the
            // string "true" because only an exact "true" match counts as true.
            startUpdate(data,mCallback);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startUpdate(JSONObject data,UniJSCallback callback){
        // Creating the handler here, on the UI thread (uiThread = true), ties the no-argument
        // Handler to the main looper, so the dialog is later built on the UI thread.
        initHandler();
        // The Activity check matters because createBuilderView casts the context to Activity.
        if (null != mUniSDKInstance && mUniSDKInstance.getContext() instanceof Activity) {
            updateByApkUrl(mUniSDKInstance.getContext(),data);
        } else {
            Log.e(TAG, "mUniSDKInstance或mUniSDKInstance.mUniSDKInstance为null");
            Log.e(TAG, "mUniSDKInstance = " + mUniSDKInstance);
        }
    }

    private Context mContext = null;
    private JSONObject mObjJsonOpts = null;

    /**
     * The fields must be set before the message is sent, because the handler reads them when it
     * handles 1004 instead of receiving them in the message.
     */
    private void updateByApkUrl(final Context context,JSONObject jsonOpts) {
        mContext = context;
        mObjJsonOpts = jsonOpts;

        Log.i(TAG, "弹出升级提示框");
        mhandler.sendEmptyMessage(1004);

    }

    private Handler mhandler = null;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "创建网络请求子线程");
            Log.i(TAG, "开始下载图片");
            if(null != mObjJsonOpts && mObjJsonOpts.containsKey("topImgBg")){
                String topImgUrl = mObjJsonOpts.getString("topImgBg");
                sendBitMapMessage(1000,ImageUtil.getImageFromNet(topImgUrl));
            }
            Log.i(TAG, "图片全部下载完成");
            mhandler.sendEmptyMessage(1004);
        }
    };


    private void sendBitMapMessage(int what, Bitmap obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        mhandler.sendMessage(message);
    }

    /**
     * Iteration order over the entries does not matter, since each key sets a different builder
     * property. Unknown keys are logged and skipped. The builder is built once, after every entry
     * has been applied.
     */
    private void createBuilderView(Context context,JSONObject optsJson){
        AppUpdateManager.Builder builder = new AppUpdateManager.Builder((Activity) context);
        if(null == optsJson){
            Log.e(TAG, "传入的参数为空，请检查参数");
            return;
        }
        Iterator iterator = optsJson.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry entry = (Map.Entry) iterator.next();
            String itemKey = entry.getKey().toString();
            String itemValue = entry.getValue().toString();
            switch (itemKey){
                case "title":
                    builder.title(itemValue);
                    break;
                case "cancelText":
                    builder.cancelText(itemValue);
                    break;
                case "updateBtnText"://更新按钮提示
                    builder.confirmText(itemValue);
                    break;
                case "updateForce"://是否强制更新
                    // Only the exact string "true" enables a flag. For example, "TRUE" or "1"
                    // yields false, and the same holds for downloadBackgroud and hidCancelbtn
                    // below.
                    builder.updateForce("true".equals(itemValue));
                    break;
                case "verCode"://更新的版本号
                    builder.newVerName(itemValue);
                    break;
                case "downUrl":
                    builder.apkUrl(itemValue);
                    break;
                case "progressDrawable"://下载进度条
                    builder.progressDrawable(ImageUtil.parsePicFromStorageToBitMap(itemValue));
                    break;
                case "downMsgTip"://等待提示消息
                    builder.downMsgTip(itemValue);
                    break;
                case "topImgBg"://更新顶部背景图片
                    builder.topBitmap(ImageUtil.parsePicFromStorageToBitMap(itemValue));
                    break;
                case "con"://更新内容
                    // Each line becomes one entry. The text in gotoNativePage ends with "\n", but
                    // split drops trailing empty strings, so its nine lines give nine entries.
                    builder.updateContent(itemValue.split("\n"));
                    break;
                case "downloadBackgroud"://是否后台更新
                    Log.i(TAG,"downloadBackgroud: " + itemValue);
                    builder.enableBackgroundDownload("true".equals(itemValue));
                    break;
                case "cancelBgResource"://取消背景图片
                    builder.cancelBgResource(ImageUtil.parsePicFromStorageToBitMap(itemValue));
                    break;
                case "confirmBgResource"://确定背景图片
                    builder.confirmBgResource(ImageUtil.parsePicFromStorageToBitMap(itemValue));
                    break;
                case "hidCancelbtn"://是否隐藏取消按钮
                    builder.hidCancelbtn("true".equals(itemValue));
                    break;
                case "cancelBgColor"://取消背景色
                    // Colours arrive as hex strings such as "#060505" and are converted to ints by
                    // ImageUtil.parseHexColorToInt.
                    builder.cancelBgColor(ImageUtil.parseHexColorToInt(itemValue));
                    break;
                case "btnBgColor"://确定背景色
                    builder.confirmBgColor(ImageUtil.parseHexColorToInt(itemValue));
                    break;
                default:
                    Log.i(TAG,"itemKey = " + itemKey
                            + ", itemValue = " + itemValue);
                    break;
            }
        }
        builder.build();
    }

    private void initHandler() {
        mhandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1000:
                        // Stores the downloaded top image carried in the message's obj.
                        topPicBitmap = (Bitmap) msg.obj;
                        break;
                    case 1004:
                        // Builds the dialog from the fields set in updateByApkUrl, then clears
                        // pending 1004 and 1000 messages and the posted runnable so the same
                        // options are not shown twice.
                        createBuilderView(mContext,mObjJsonOpts);
                        if(null != mhandler){
                            mhandler.removeCallbacks(mRunnable);
                            mhandler.removeMessages(1004);
                            mhandler.removeMessages(1000);
                        }
                        break;
                }
            }
        };
    }
}
