package com.taldavan.circuitsafari;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android does when an activity starts and binds a service and Robolectric leaves out:
 * creates the services, so that bindService connects the activity to them.
 */
final class AndroidRuntime {
    private AndroidRuntime() {
    }

    static void provideServices() {
        Application app = RuntimeEnvironment.getApplication();
        // the main screen starts the simulator service before it binds it
        provide(app, SimulatorService.class).onStartCommand(new Intent(app, SimulatorService.class), 0, 1);
        provide(app, SynchronizerService.class);
    }

    private static Service provide(Application app, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), binder);
        return service;
    }
}
