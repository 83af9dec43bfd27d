package com.brarolix;

import android.app.Application;

import com.brarolix.chat.REvent;
import com.brarolix.utils.Config;
import com.brarolix.utils.LocalImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imkit.RongIM;

/**
 * The application: reads the saved server address and sets up the image loader at start.
 */
public class XApp extends Application {

    private static XApp sInstance;

    public static XApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Config.initUrl(this);
        LocalImageHelper.init(this);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());
        // The IM kit first, then the app's providers and listeners, which register with it.
        RongIM.init(this);
        REvent.init(this);
    }
}
