// Stand-in for the TRTC SDK's video renderer (no renderer runs here): it shows which stream it is
// given, by the user's name and a coloured background.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TXCloudVideoView extends FrameLayout {
    private final TextView label;
    private String userId;

    public TXCloudVideoView(Context context) {
        this(context, null);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The user whose video this view shows, or null. */
    public String getUserId() {
        return userId;
    }

    /** Called by the TRTC stand-in when it starts or stops rendering a stream here. */
    public void render(String userId) {
        this.userId = userId;
        label.setText(userId);
        // Unlike the SDK view, which draws the decoded video frames, this stub only shows the user
        // id as text on a fixed background colour.
        setBackgroundColor(userId == null ? Color.TRANSPARENT : 0xFF37474F);
    }
}
