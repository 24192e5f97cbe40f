/*
 * Runs each Runnable in the service's pendingTasks list in order, then gives the service a new
 * empty list. If the service is flagged as cancelled, it leaves the foreground and the flag is
 * reset.
 */
package app.tasks;

import com.taldavan.circuitsafari.SynchronizerService;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClearNotificationsTask implements Runnable {
    public final SynchronizerTask holder;

    public ClearNotificationsTask(app.tasks.SynchronizerTask synchronizerTask) {
        this.holder = synchronizerTask;
    }

    public final void run() {
        app.tasks.SynchronizerTask synchronizerTask = this.holder;
        Iterator<Runnable> it = synchronizerTask.service.pendingTasks.iterator();
        while (it.hasNext()) {
            it.next().run();
        }
        synchronizerTask.service.pendingTasks = new ArrayList();
        SynchronizerService service = synchronizerTask.service;
        if (service.cancelled) {
            // stopForeground(true) also removes the service's ongoing notification.
            service.stopForeground(true);
            service.cancelled = false;
        }
    }
}
