package uni.plugin.upgrateapp.utils.appupdate;

import android.app.Activity;
import android.graphics.Bitmap;

public class AppUpdateManager {
    public static class Builder {
        public Builder(Activity activity) {}
        public Builder title(String title) { return this; }
        public Builder newVerName(String name) { return this; }
        public Builder updateContent(String[] content) { return this; }
        public Builder confirmText(String text) { return this; }
        public Builder cancelText(String text) { return this; }
        public Builder confirmBgColor(int color) { return this; }
        public Builder cancelBgColor(int color) { return this; }
        public Builder confirmBgResource(Bitmap bitmap) { return this; }
        public Builder topResId(Bitmap bitmap) { return this; }
        public Builder hidCancelbtn(boolean hide) { return this; }
        public Builder updateForce(boolean force) { return this; }
        public Builder apkUrl(String url) { return this; }
        public Builder downMsgTip(String tip) { return this; }
        public Builder enableBackgroudDownload(boolean enable) { return this; }
        public void build() {}
    }
}
