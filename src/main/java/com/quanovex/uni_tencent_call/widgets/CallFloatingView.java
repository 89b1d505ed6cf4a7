/*
 * Shows an incoming-call style overlay window above other apps with a name, an avatar loaded from
 * a URL and a text line, then reports which control was tapped. The constructor builds the window
 * parameters, inflates the layout into this view, wires three click handlers and adds itself to
 * the WindowManager, so the overlay appears as soon as it is constructed. Every handler removes
 * the window through dismiss before forwarding to the listener, so setButtonClickListener must be
 * called before the user can tap.
 */
package com.quanovex.uni_tencent_call.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class CallFloatingView extends FrameLayout {
    /**
     * Non-null only while the overlay is attached; dismiss sets it to null, marking the window as
     * already removed.
     */
    private WindowManager mWindowManager;
    /**
     * 定义浮动窗口布局
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Must be assigned before the first tap, since every click handler calls it directly.
     */
    private OnButtonClickListener mButtonClickListener;

    /**
     * Each callback runs after the overlay has already been removed from the window.
     */
    public interface OnButtonClickListener {
        void acceptButtonClick();

        void closeButtonClick();

        void linearLayoutClick();
    }

    public CallFloatingView(Context context, String username, String headUrl, String cancelContent) {
        super(context);
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        // TYPE_APPLICATION_OVERLAY exists from Android O (API 26) onward; older releases fall back
        // to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // 设置图片格式，效果为背景透明
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 调整悬浮窗显示的停靠位置为左侧置顶
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // 设置悬浮窗口长宽数据
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Passing this as the root attaches the inflated views as children, which is why the
        // findViewById calls below resolve.
        LayoutInflater.from(getContext()).inflate(R.layout.call_floating_view, this);

        TextView nameTv = findViewById(R.id.username);
        TextView contentTv = findViewById(R.id.wait);
        nameTv.setText(username);
        contentTv.setText(cancelContent);
        RoundedImageView headIv = findViewById(R.id.user_avatar_icon);
        // With a null or empty headUrl no image is loaded, and the avatar keeps whatever the
        // layout defines.
        if (!TextUtils.isEmpty(headUrl)) {
            Glide.with(getContext()).load(headUrl).centerCrop().into(headIv);
        }

        ImageButton acceptBtu = findViewById(R.id.acceptBtu);
        ImageButton closeBtu = findViewById(R.id.closeBtu);
        acceptBtu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the window first means the overlay is already gone when the listener
                // reacts.
                dismiss();
                mButtonClickListener.acceptButtonClick();
            }
        });
        closeBtu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mButtonClickListener.closeButtonClick();
            }
        });
        LinearLayout linearLayout = findViewById(R.id.linearLayout_minbox);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mButtonClickListener.linearLayoutClick();
            }
        });
        // Added last, so the window only appears once its content and handlers are ready. There is
        // no separate show method.
        mWindowManager.addView(this, mLayoutParams);
    }

    public void setButtonClickListener(OnButtonClickListener buttonClickListener) {
        mButtonClickListener = buttonClickListener;
    }

    /**
     * Only the first call removes the view. Later calls find mWindowManager null and do nothing.
     */
    public void dismiss() {
        if (mWindowManager != null) {
            mWindowManager.removeView(this);
            mWindowManager = null;
        }
    }
}
