package com.quanovex.uni_tencent_call;

import android.app.Activity;

public class TRTCMainActivity extends Activity {
}
