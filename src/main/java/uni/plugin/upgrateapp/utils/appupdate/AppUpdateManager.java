/*
 * Shows an update dialog built from the Builder's settings and, on confirm, downloads the package
 * at apkUrl into app storage and hands it to the system installer. The Builder only collects
 * values; build() runs the constructor, which inflates the layout, applies every optional text,
 * color and bitmap, and shows the dialog at once. Confirm runs download(), which streams the file
 * on a worker thread and posts progress, failure and install back through a main-looper Handler,
 * so view updates happen on the UI thread. The force flag is read in three places: whether the
 * dialog can be cancelled, whether the cancel button shows, and whether the dialog closes before
 * install.
 */
package uni.plugin.upgrateapp.utils.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uni.plugin.upgrateapp.R;

/**
 * 版本更新弹窗：显示更新内容，确认后下载 apkUrl 的安装包并请求安装
 */
public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    private final Builder builder;
    private final Dialog dialog;
    /**
     * Bound to the main looper so the download thread can update the progress bar, tip and button
     * through post().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    private final TextView tipView;
    private final Button confirmBtn;

    private AppUpdateManager(Builder builder) {
        this.builder = builder;
        Activity activity = builder.activity;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.upgrade_dialog);
        // 强制更新：不能取消，返回键与点外部都不关闭
        dialog.setCancelable(!builder.updateForce);
        dialog.setCanceledOnTouchOutside(!builder.updateForce);
        // The header image is touched only when a bitmap was supplied; otherwise its visibility
        // stays as the layout sets it.
        if (builder.topBitmap != null) {
            ImageView topView = dialog.findViewById(R.id.iv_top);
            topView.setImageBitmap(builder.topBitmap);
            topView.setVisibility(View.VISIBLE);
        }
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(builder.title);
        ((TextView) dialog.findViewById(R.id.tv_version)).setText(builder.newVerName);
        // Each array entry becomes one line, so {"a","b"} shows as a, a line break, then b; a null
        // array leaves the layout's own text in place.
        if (builder.updateContent != null) {
            ((TextView) dialog.findViewById(R.id.tv_content)).setText(TextUtils.join("\n", builder.updateContent));
        }
        progressBar = dialog.findViewById(R.id.progress);
        if (builder.progressBitmap != null) {// 进度条图片按进度横向裁剪显示
            // The ProgressBar sets the clip level from its progress, so at progress 40 of the
            // default max 100 only the left 40% of the bitmap is drawn.
            progressBar.setProgressDrawable(new ClipDrawable(new BitmapDrawable(activity.getResources(), builder.progressBitmap), Gravity.START, ClipDrawable.HORIZONTAL));
        }
        tipView = dialog.findViewById(R.id.tv_tip);
        confirmBtn = dialog.findViewById(R.id.btn_confirm);
        Button cancelBtn = dialog.findViewById(R.id.btn_cancel);
        if (builder.confirmText != null) {
            confirmBtn.setText(builder.confirmText);
        }
        if (builder.cancelText != null) {
            cancelBtn.setText(builder.cancelText);
        }
        if (builder.confirmBgColor != null) {
            confirmBtn.setBackgroundColor(builder.confirmBgColor);
        }
        // Applied after the color, so when both are given the bitmap replaces it; the cancel
        // button below follows the same order.
        if (builder.confirmBgBitmap != null) {
            confirmBtn.setBackground(new BitmapDrawable(activity.getResources(), builder.confirmBgBitmap));
        }
        if (builder.cancelBgColor != null) {
            cancelBtn.setBackgroundColor(builder.cancelBgColor);
        }
        if (builder.cancelBgBitmap != null) {
            cancelBtn.setBackground(new BitmapDrawable(activity.getResources(), builder.cancelBgBitmap));
        }
        // Hidden on request or whenever the update is forced, so a forced dialog offers no way out
        // except confirming.
        cancelBtn.setVisibility(builder.hidCancelbtn || builder.updateForce ? View.GONE : View.VISIBLE);
        cancelBtn.setOnClickListener(view -> dialog.dismiss());
        // Confirm only starts the download; the dialog stays until download() or install()
        // dismisses it.
        confirmBtn.setOnClickListener(view -> download());
        dialog.show();
    }

    /**
     * Runs on the main thread from the confirm click. The button is disabled first so repeated
     * taps cannot start a second download into the same file; it is enabled again only on failure.
     */
    private void download() {
        confirmBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        showTip(builder.downMsgTip);
        if (builder.backgroundDownload) {// 后台下载：关闭弹窗，继续下载
            // The worker thread keeps running after dismissal, and its posted progress and
            // install() still run against the closed dialog.
            dialog.dismiss();
        }
        // Fixed name in internal files, so each download overwrites the previous package;
        // install() shares it through FileProvider, which must expose this directory.
        File apk = new File(builder.activity.getFilesDir(), "update.apk");
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(builder.apkUrl).openConnection();
                // Returns -1 when the server sends no length; the percent calculation below treats
                // that case as 0.
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Multiplying before dividing keeps integer math from truncating:
                        // 4,194,304 of 8,388,608 bytes gives 50. With an unknown length the bar
                        // stays at 0 until install() sets 100.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // One post per chunk of up to 8 KB; percent is a fresh local each pass,
                        // which the lambda needs.
                        handler.post(() -> progressBar.setProgress(percent));
                    }
                }
                // Posted only after try-with-resources has closed the output stream, so the
                // installer reads a fully written file.
                handler.post(() -> install(apk));
            } catch (Exception e) {
                Log.e(TAG, "下载失败: " + builder.apkUrl, e);
                // Restores the UI so the user can tap confirm again; the failure text replaces
                // downMsgTip in the tip view.
                handler.post(() -> {
                    showTip("下载失败，请重试");
                    progressBar.setVisibility(View.GONE);
                    confirmBtn.setEnabled(true);
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread via the handler. With a forced update the dialog stays open behind
     * the installer, so the app remains blocked if the install is abandoned.
     */
    private void install(File apk) {
        progressBar.setProgress(100);
        if (!builder.updateForce) {
            dialog.dismiss();
        }
        // The authority is the package name plus ".fileprovider"; it has to match a provider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(builder.activity, builder.activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start in its own task, and the read grant lets it open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.activity.startActivity(intent);
    }

    /**
     * A null or empty tip hides the view instead of leaving a blank line.
     */
    private void showTip(String tip) {
        tipView.setText(tip);
        tipView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the activity is required. Unset fields keep Java defaults; the constructor skips null
     * appearance values, and a missing apkUrl only shows up as a download failure.
     */
    public static class Builder {
        private final Activity activity;
        private String title, newVerName, confirmText, cancelText, apkUrl, downMsgTip;
        private String[] updateContent;
        /**
         * Boxed so that null can mean not set, which keeps it distinct from the color value 0.
         */
        private Integer confirmBgColor, cancelBgColor;
        private Bitmap confirmBgBitmap, cancelBgBitmap, progressBitmap, topBitmap;
        private boolean hidCancelbtn, updateForce, backgroundDownload;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder newVerName(String newVerName) {
            this.newVerName = newVerName;
            return this;
        }

        public Builder updateContent(String[] updateContent) {
            this.updateContent = updateContent;
            return this;
        }

        public Builder confirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder cancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder confirmBgColor(int color) {
            this.confirmBgColor = color;
            return this;
        }

        public Builder cancelBgColor(int color) {
            this.cancelBgColor = color;
            return this;
        }

        public Builder confirmBgResource(Bitmap bitmap) {
            this.confirmBgBitmap = bitmap;
            return this;
        }

        public Builder cancelBgResource(Bitmap bitmap) {
            this.cancelBgBitmap = bitmap;
            return this;
        }

        public Builder progressDrawable(Bitmap bitmap) {
            this.progressBitmap = bitmap;
            return this;
        }

        public Builder topBitmap(Bitmap bitmap) {
            this.topBitmap = bitmap;
            return this;
        }

        public Builder hidCancelbtn(boolean hidCancelbtn) {
            this.hidCancelbtn = hidCancelbtn;
            return this;
        }

        public Builder updateForce(boolean updateForce) {
            this.updateForce = updateForce;
            return this;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        public Builder downMsgTip(String downMsgTip) {
            this.downMsgTip = downMsgTip;
            return this;
        }

        public Builder enableBackgroundDownload(boolean enable) {
            this.backgroundDownload = enable;
            return this;
        }

        /**
         * Each call builds and immediately shows a separate dialog.
         */
        public AppUpdateManager build() {
            return new AppUpdateManager(this);
        }
    }
}
