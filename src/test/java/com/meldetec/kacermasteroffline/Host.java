/*
 * Lets tests run screens against the real AudioService and started services without a device.
 * launch wires a fresh AudioService into bindService before it builds an activity. pump alternates
 * running the main looper with delivering started-service intents, and deliver runs each intent
 * synchronously in the service it names. The shared audioService field ties binding and started
 * AudioService commands to one instance.
 */
package com.meldetec.kacermasteroffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the tests: binds the screens to a real AudioService, hands the intents that the code
 * starts to the services they name, and lets ShadowMediaPlayer stand for the decoder (every source lasts 3 s).
 */
final class Host {
    /**
     * Set anew by every launch. deliver sends AudioService intents here, so commands a screen
     * starts reach the same instance it is bound to. While this is null, an AudioService intent
     * gets a fresh instance like any other service.
     */
    static AudioService audioService;

    private Host() {
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // The provider must be in place before the service and the screen are built, since any
        // player they prepare asks it for the source's length.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registered before the activity is set up, because the screen binds during setup and
        // would otherwise get no binder back.
        app().setComponentNameAndServiceForBindService(
                new ComponentName(audioService, AudioService.class), audioService.onBind(null));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Delivers the service intents the screen started while it was being created.
        pump();
        return controller;
    }

    /** Runs the main looper and delivers started-service intents until both are quiet. */
    static void pump() {
        Intent intent;
        // Idles before each intent and again after it, since a delivered intent can post work or
        // start further services. The loop ends on the first pass that finds no intent.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = app().getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    static void deliver(Intent intent) {
        try {
            // Only explicit intents can be delivered, because the class comes from the intent's
            // component.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class && audioService != null) {
                audioService.onStartCommand(intent, 0, 1);
                return;
            }
            // Every other service is built fresh for each intent, with the intent handed to the
            // controller.
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            if (service instanceof IntentService) {
                // onHandleIntent runs here on the test thread, so the work is finished when
                // deliver returns. getDeclaredMethod only finds it when the named class declares
                // it itself.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication app() {
        return shadowOf(context());
    }
}
