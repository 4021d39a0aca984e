package com.galnovia.yunzhai;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void app() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YunzhaiProApplication);
        assertEquals("当下云摘", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
