/*
 * Configures Glide, through its generated app module, to fetch GlideUrl images with an OkHttp
 * client whose connect, read and write timeouts are each two minutes. applyOptions leaves Glide's
 * default options unchanged.
 */
package com.velvivel.mdm;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The central class for imperatively modifying global Glide configurations to use OkHttp3
 */
@GlideModule
public class HexGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder glideBuilder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.connectTimeout(2, TimeUnit.MINUTES);
        httpClient.readTimeout(2,TimeUnit.MINUTES);
        httpClient.writeTimeout(2,TimeUnit.MINUTES);

        // replace swaps Glide's default loader for the GlideUrl-to-InputStream pair, so URL image
        // loads go through this OkHttp client and its timeouts.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(httpClient.build()));
    }
}
