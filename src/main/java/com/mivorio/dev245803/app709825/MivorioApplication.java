/*
 * Application subclass that prepares process-wide state. attachBaseContext installs MultiDex
 * before onCreate. onCreate then stores the application Context and Resources in static fields,
 * creates the user and shared-instance singletons, configures Flurry with a listener and calls
 * AdHelper.init().
 */
package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;
    private a sdkHelper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sdkHelper = a.a;
        // Static copies let code without a Context reach resources; they are set only once
        // super.onCreate() has returned.
        resources = getResources();
        appContext = getApplicationContext();

        // reading the holders makes sure the singletons are created at startup
        MivorioUser user1 = MivorioUser.Holder.INSTANCE;
        MivorioUser user2 = MivorioUser.Holder.INSTANCE;
        MivorioUser user3 = MivorioUser.Holder.INSTANCE;
        MivorioUser user4 = MivorioUser.Holder.INSTANCE;

        //Initialize Flurry
        com.flurry.android.FlurryAgent.a("5.0.10");
        com.flurry.android.FlurryAgent.Builder builder = new com.flurry.android.FlurryAgent.Builder();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.FlurryAgent.Builder.a = new FlurryListener();
        // The listener stored in the static Builder field just above is passed along with the
        // builder's fields and this Application.
        com.flurry.android.FlurryAgent.a(com.flurry.android.FlurryAgent.Builder.a, builder.b, builder.c, builder.d, builder.e, builder.f,
                builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");

        AdHelper.init();

        SharedInstance sharedInstance1 = SharedInstance.Holder.INSTANCE;
        SharedInstance sharedInstance2 = SharedInstance.Holder.INSTANCE;
    }
}
