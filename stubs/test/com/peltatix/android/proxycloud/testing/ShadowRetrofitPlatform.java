package com.peltatix.android.proxycloud.testing;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On a device Retrofit picks its Android platform, which hands enqueue callbacks to the main
 * thread; on the test JVM it picks the plain one and calls back on OkHttp's thread, where a
 * callback that touches views throws. This stand-in makes Retrofit pick its own Android platform.
 * Named in {@code @Config(shadows = ..., instrumentedPackages = "retrofit2")}; the test then idles
 * the main looper to receive the callback.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected static Object findPlatform() throws Exception {
        // Always Android, where Retrofit picks its platform by the runtime it finds.
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
