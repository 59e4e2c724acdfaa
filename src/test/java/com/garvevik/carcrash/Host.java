package com.garvevik.carcrash;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's part of what Android does for the app: it hands out the services' binders when
 * the app binds, passes each intent the app starts to the service it names, and gives every
 * media data source a short duration so that MediaPlayer can prepare it.
 */
final class Host {

    private static final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric also records each bindService intent as started; Android starts nothing for a
    // bind, so deliver() skips the intents the app binds with.
    private static final List<Intent.FilterComparison> binds = new ArrayList<>();

    static void install() {
        reset();
        // A new process: no LocalBroadcastManager receivers are left from earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        Intent sound = new Intent("com.garvevik.carcrash.soundboard.action.START", null, app,
                SoundboardService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        // Robolectric hands the default binder to any bind whose intent it was not given.
        shadowOf(app).setComponentNameAndServiceForBindService(sound.getComponent(),
                service(SoundboardService.class).onBind(sound));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                cache.getComponent(), service(AudioCacheService.class).onBind(cache));
        binds.add(new Intent.FilterComparison(sound));
        binds.add(new Intent.FilterComparison(cache));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    static <T extends Service> T service(Class<T> cls) {
        Service svc = services.get(cls);
        if (svc == null) {
            svc = Robolectric.buildService(cls).create().get();
            services.put(cls, svc);
        }
        return cls.cast(svc);
    }

    static int deliver() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue;
            Service svc;
            try {
                svc = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            svc.onStartCommand(intent, 0, ++count);
            if (svc instanceof IntentService)
                shadowOf((Looper) ReflectionHelpers.getField(svc, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    static void reset() {
        services.clear();
        binds.clear();
    }
}
