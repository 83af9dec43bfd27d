/*
 * Under Robolectric, checks that the running application is the one XApp.getInstance returns and
 * that the image loader is already initialised, then that calling onCreate again restores the base
 * URL from a saved preference.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brarolix.utils.Config;
import com.brarolix.utils.SPUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XAppTest {

    @Test
    public void startReadsTheSavedServerAddress() {
        XApp app = (XApp) RuntimeEnvironment.getApplication();
        assertSame(app, XApp.getInstance());
        assertEquals(true, ImageLoader.getInstance().isInited());

        SPUtil.saveInfo(app, Config.PREF_URL, Config.KEY_URL, "http://127.0.0.1:8080");
        // The base URL is cleared first, so the final assertion can pass only if onCreate sets it
        // again from the value saved just above.
        Config.setBaseUrl(null);
        app.onCreate();
        assertEquals("http://127.0.0.1:8080", Config.getBaseUrl());
    }
}
