/*
 * Keeps the game session alive in the background as a foreground service with a partial wake lock,
 * and shows connection status and one-off alerts as notifications. Callers register owner objects
 * through retain and release. The first owner starts the service and the last one to leave stops
 * it. Status and alerts are held in static fields guarded by the class lock, and onStartCommand
 * and onDestroy take the same lock. Updates made before the service is running are stored and
 * appear when the notification is next built.
 */
package local.lineage2.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

public final class GameConnectionService extends Service {
    public static final int STATE_ALIVE = 0;
    public static final int STATE_DEAD = 1;
    public static final int STATE_OFFLINE = 2;

    private static final String CHANNEL = "game-connection";
    private static final String EVENTS = "game-events";
    private static final int NOTIFICATION = 21067777;
    private static final int ALERT = 21067778;
    /**
     * Owners are compared with equals and hashCode. The service should run exactly while this set
     * is non-empty.
     */
    private static final Set<Object> owners = new HashSet<>();
    /**
     * Set only after the service has gone foreground with at least one owner, and cleared in
     * onDestroy. While it is null, status changes are only stored and alerts are dropped.
     */
    private static GameConnectionService running;
    private static String statusTitle;
    private static String statusText;
    private static String statusDetails;
    /**
     * -1 means no progress bar. Other values lie in 0 to 1000.
     */
    private static int statusProgress = -1;
    private static int statusState;

    private PowerManager.WakeLock wakeLock;

    /**
     * Adding an owner that is already present does nothing. Only the change from zero to one owner
     * starts the service. If the start throws, the owner is removed again, so the set never names
     * a service that was never requested.
     */
    public static synchronized void retain(Context application, Object owner) {
        if (!owners.add(owner)) {
            return;
        }
        try {
            if (owners.size() == 1) {
                application.startForegroundService(new Intent(application, GameConnectionService.class));
            }
        } catch (RuntimeException failure) {
            owners.remove(owner);
            throw failure;
        }
    }

    public static synchronized void release(Context application, Object owner) {
        // Releasing an unknown owner does nothing. The service is stopped only when the last
        // registered owner leaves.
        if (owners.remove(owner) && owners.isEmpty()) {
            application.stopService(new Intent(application, GameConnectionService.class));
        }
    }

    public static synchronized void setStatus(String title, String text, String details, int progress, int state) {
        statusTitle = title;
        statusText = text;
        statusDetails = details;
        // Any negative value becomes -1, which hides the bar, and values are capped at 1000. So -5
        // gives -1, 1500 gives 1000, and 400 fills 40% of the bar.
        statusProgress = progress < 0 ? -1 : Math.min(1000, progress);
        statusState = state;
        GameConnectionService service = running;
        if (service != null) {
            service.publish();
        }
    }

    public static synchronized void clearStatus() {
        // With no status shown there is nothing to reset, and the notification is not reposted.
        if (statusTitle == null) {
            return;
        }
        statusTitle = null;
        statusText = null;
        statusDetails = null;
        statusProgress = -1;
        statusState = STATE_ALIVE;
        GameConnectionService service = running;
        if (service != null) {
            service.publish();
        }
    }

    /**
     * Alerts use a separate notification id, so they never replace the ongoing status
     * notification. They post on the high-importance events channel created in onStartCommand and
     * disappear when tapped.
     */
    public static synchronized void alert(String title, String text) {
        GameConnectionService service = running;
        if (service == null) {
            return;
        }
        Notification.Builder builder = new Notification.Builder(service, EVENTS)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_STATUS)
                .setAutoCancel(true);
        PendingIntent content = service.launchIntent();
        if (content != null) {
            builder.setContentIntent(content);
        }
        service.getSystemService(NotificationManager.class).notify(ALERT, builder.build());
    }

    public static synchronized void clearAlert() {
        GameConnectionService service = running;
        if (service != null) {
            service.getSystemService(NotificationManager.class).cancel(ALERT);
        }
    }

    private PendingIntent launchIntent() {
        // Returns null when the package has no launcher activity, and then notifications are
        // posted with no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            return null;
        }
        return PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification build() {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // With no title set, a fixed default message is shown.
        if (statusTitle == null) {
            builder.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                    .setContentTitle("Соединение с игрой активно")
                    .setContentText("Сеанс сохраняется при сворачивании. Нажми, чтобы вернуться в игру.");
        } else {
            // STATE_ALIVE uses the sync icon and any other state uses the error icon. The
            // accent colour is red for dead, grey for offline and green otherwise.
            builder.setSmallIcon(statusState == STATE_ALIVE ? android.R.drawable.stat_notify_sync_noanim : android.R.drawable.stat_notify_error)
                    .setContentTitle(statusTitle)
                    .setContentText(statusText)
                    .setColor(statusState == STATE_DEAD ? 0xffc62828 : statusState == STATE_OFFLINE ? 0xff757575 : 0xff2e7d32);
            // Details appear only in the expanded view, joined under the main text.
            if (statusDetails != null && statusDetails.length() > 0) {
                builder.setStyle(new Notification.BigTextStyle().bigText(statusText + "\n" + statusDetails));
            }
            if (statusProgress >= 0) {
                builder.setProgress(1000, statusProgress, false);
            }
        }
        PendingIntent content = launchIntent();
        if (content != null) {
            builder.setContentIntent(content);
        }
        return builder.build();
    }

    /**
     * Notification failures are swallowed so that static callers, which hold the class lock, never
     * see an exception from a status update.
     */
    private void publish() {
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, build());
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Соединение с игрой", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(
                new NotificationChannel(EVENTS, "События персонажа", NotificationManager.IMPORTANCE_HIGH));
        // Holding the class lock means retain and release cannot run between going foreground and
        // checking the owners.
        synchronized (GameConnectionService.class) {
            Notification notification = build();
            // From API 34 a foreground service type must be passed. This service uses the
            // special-use type.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION, notification);
            }
            // startForeground has already been called, as a foreground-service start requires. If
            // every owner left before this start arrived, the service removes the notification and
            // stops at once.
            if (owners.isEmpty()) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            }
            running = this;
            // The wake lock is acquired only once per instance. Because it is not
            // reference-counted, the single release in onDestroy frees it however many start
            // commands arrived.
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L2Sphere:GameConnection");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (GameConnectionService.class) {
            // Clear the static field only if it still points to this instance, so another instance
            // that is already registered is not cleared.
            if (running == this) {
                running = null;
            }
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
