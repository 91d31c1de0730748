/*
 * Tests the reference-counted lifetime of GameConnectionService, its status and alert
 * notifications, and its wake lock, plus NetworkWatch's view of the default network. retain and
 * release count owner objects: the first retain starts the service and the last release stops it.
 * A start command that arrives after every owner has left makes the service stop itself at once.
 * NetworkWatch registers a connectivity callback, counts network switches as generations, and
 * holds a session by retaining the service until it is closed.
 */
package local.lineage2.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GameConnectionServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Pops the next service start that Robolectric recorded, or null when none is left.
     */
    private Intent nextStarted() { return shadowOf(context).getNextStartedService(); }

    @Test public void runsWhileOwnersRemainWithStatusAlertsAndWakeLock() {
        Object first = new Object(), second = new Object();
        GameConnectionService.retain(context, first);
        GameConnectionService.retain(context, second);
        // Two retains start the service once: the second finds nothing more queued.
        assertEquals(GameConnectionService.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());

        ServiceController<GameConnectionService> controller =
                Robolectric.buildService(GameConnectionService.class).create().startCommand(0, 1);
        // Once started, the service's first active notification carries a content intent, and a
        // wake lock is held.
        assertNotNull(notifications.getActiveNotifications()[0].getNotification().contentIntent);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // The title passed to setStatus reaches the status notification, and a progress of 1500
        // shows as 1000; the test fixes the colour used for STATE_DEAD.
        GameConnectionService.setStatus("Связь потеряна", "text", "details", 1500, GameConnectionService.STATE_DEAD);
        Notification status = shadowOf(notifications).getNotification(21067777);
        assertEquals("Связь потеряна", status.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1000, status.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(0xffc62828, status.color);
        GameConnectionService.alert("alert", "body");
        // Alerts use their own notification id next to the status one, so clearAlert removes only
        // the alert.
        assertEquals("alert", shadowOf(notifications).getNotification(21067778).extras.getString(Notification.EXTRA_TITLE));
        GameConnectionService.clearAlert();
        assertNull(shadowOf(notifications).getNotification(21067778));
        GameConnectionService.clearStatus();

        // Releasing one of two owners leaves the service running; only the last release stops it.
        GameConnectionService.release(context, first);
        assertNull(shadowOf(context).getNextStoppedService());
        GameConnectionService.release(context, second);
        assertNotNull(shadowOf(context).getNextStoppedService());
        controller.destroy();
        // Destroying the service releases its wake lock.
        assertFalse(lock.isHeld());
    }

    @Test public void startArrivingAfterEveryOwnerLeftStopsAtOnce() {
        Object owner = new Object();
        GameConnectionService.retain(context, owner);
        GameConnectionService.release(context, owner);
        // With no owners left, the start command stops the service without ever taking a wake
        // lock.
        GameConnectionService service = Robolectric.buildService(GameConnectionService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // An alert sent while the service isn't running is dropped rather than posted.
        GameConnectionService.alert("dropped", "while not running");
        assertNull(shadowOf(notifications).getNotification(21067778));
    }

    @Test public void networkWatchFollowsTheDefaultNetworkAndHoldsTheSession() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkWatch watch = new NetworkWatch(context);
        // The watch starts out connected; the callback it registered is the only one on record.
        assertTrue(watch.isConnected());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network active = connectivity.getActiveNetwork(), cellular = ShadowNetwork.newInstance(7);

        callback.onAvailable(active);
        // Hearing about the network that is already active leaves the generation at 0, while a
        // different network raises it to 1.
        assertEquals(0, watch.getGeneration());
        callback.onAvailable(cellular);
        assertEquals(1, watch.getGeneration());
        callback.onLost(active);
        // Losing the old network while cellular remains keeps the watch connected; losing cellular
        // as well drops it.
        assertTrue(watch.isConnected());
        callback.onLost(cellular);
        assertFalse(watch.isConnected());
        callback.onAvailable(cellular);
        // Cellular coming back after a loss counts as a new generation, 2, even though it is the
        // same network as before.
        assertEquals(2, watch.getGeneration());
        callback.onCapabilitiesChanged(cellular, ShadowNetworkCapabilities.newInstance());
        // A capabilities update that lists no capabilities leaves the watch reporting no
        // connection.
        assertFalse(watch.isConnected());

        // holdSession starts the service; close stops it and unregisters the callback, and after
        // close holdSession starts nothing.
        watch.holdSession();
        assertEquals(GameConnectionService.class.getName(), nextStarted().getComponent().getClassName());
        watch.close();
        assertNotNull(shadowOf(context).getNextStoppedService());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        watch.holdSession();
        assertNull(nextStarted());
    }
}
