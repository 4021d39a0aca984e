package com.galnovia.yunzhai;

import static org.junit.Assert.*;

import android.widget.TextView;
import com.galnovia.yunzhai.activity.UserLoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void app() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YunzhaiProApplication);
        UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        assertEquals("当下云摘", ((TextView) a.findViewById(R.id.title_name)).getText().toString());
        a.findViewById(R.id.btn_login).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("请输入用户名", ((TextView) a.findViewById(R.id.tv_login_tip)).getText().toString());
    }
}
