/*
 * Runs one screen-capture session as a foreground service. onStartCommand turns a consent result
 * (the code and data extras) into a MediaProjection, builds a RecordingEngine and then counts the
 * app's visible activities so it can pause while the app is in the background. Every way of
 * stopping ends in finish or fail on a single HandlerThread: the notification's Save action, the
 * projection's onStop, engine low-storage or failure callbacks, and ScreenRecorder.stop or
 * stopNow. The stopping flag lets only the first of these run. Progress is copied into
 * ScreenRecorder's static state and an ongoing notification, and a second notification reports the
 * saved file.
 */
package local.lineage2.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.view.WindowMetrics;

public final class RecordingService extends Service {

    static final String ACTION_STOP = "local.lineage2.recorder.STOP";
    static final String EXTRA_CODE = "code";
    static final String EXTRA_DATA = "data";

    private static final String TAG = "L2Record";
    private static final String CHANNEL = "screen-recording";
    private static final String DONE_CHANNEL = "screen-recording-done";
    private static final int NOTIFICATION = 21067790;
    private static final int DONE = NOTIFICATION + 1;

    /**
     * Set only after startForeground succeeds, and cleared in release only while it still points
     * to this instance. ScreenRecorder reads it to reach the live session, and onStartCommand
     * compares it with this to ignore repeated starts.
     */
    static volatile RecordingService running;

    private MediaProjection projection;
    private RecordingEngine engine;
    private HandlerThread worker;
    private Handler work;
    /**
     * Once true, finish, fail and setPaused all return early, so the end-of-session work runs at
     * most once. It is written under the instance lock but read by onDestroy without it, which is
     * why it is volatile.
     */
    private volatile boolean stopping;
    private Application.ActivityLifecycleCallbacks lifecycle;
    /**
     * Counts started activities other than the consent activity. It begins at 1 so that the first
     * stop of the activity already visible when watching began drops it to 0 and pauses the
     * recording.
     */
    private int visibleActivities = 1;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(final Intent intent, int flags, int id) {
        // A stop request never starts a session. It stops this live session, or just ends the
        // service when no session exists. If another instance owns the session, this call does
        // nothing.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (running == this) {
                requestStop();
            } else if (running == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // The channels are created before any notification is posted, because startForeground
        // below needs CHANNEL to exist.
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, ScreenRecorder.texts[ScreenRecorder.T_CHANNEL],
                NotificationManager.IMPORTANCE_LOW));
        notifications.createNotificationChannel(new NotificationChannel(
                DONE_CHANNEL, ScreenRecorder.texts[ScreenRecorder.T_DONE_CHANNEL],
                NotificationManager.IMPORTANCE_DEFAULT));
        // A repeated start while this instance is recording keeps the existing projection and
        // engine.
        if (running == this) {
            return START_NOT_STICKY;
        }
        // Without an intent there is no consent token to build a projection from, so the service
        // ends.
        if (intent == null) {
            stopSelfQuietly();
            return START_NOT_STICKY;
        }

        ScreenRecorder.Config config = ScreenRecorder.config;
        boolean wantAudio = config != null && config.audio != ScreenRecorder.AUDIO_NONE;
        boolean mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        // The microphone type is added only when audio is configured and RECORD_AUDIO is granted,
        // and the engine gets audio on the same condition. Example: audio AUDIO_GAME with the
        // permission denied keeps the type at media projection only, the engine gets false, and
        // the note "no-audio-permission" is set.
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        if (wantAudio && mic) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        // If the system refuses foreground mode, the failure goes to ScreenRecorder and the
        // service ends before any worker or projection exists.
        try {
            startForeground(NOTIFICATION, recordingNotification(false), type);
        } catch (RuntimeException error) {
            Log.w(TAG, "startForeground failed", error);
            ScreenRecorder.finished(ScreenRecorder.RESULT_FAILED,
                    "Foreground service refused: " + error.getMessage());
            stopSelfQuietly();
            return START_NOT_STICKY;
        }
        running = this;
        // The worker thread puts control actions in order: projection callbacks are delivered on
        // it and engine callbacks are posted to it.
        worker = new HandlerThread("L2 record control");
        worker.start();
        work = new Handler(worker.getLooper());

        int code = intent.getIntExtra(EXTRA_CODE, 0);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        try {
            MediaProjectionManager manager =
                    getSystemService(MediaProjectionManager.class);
            projection = manager.getMediaProjection(code, data);
            // A null projection is thrown as an exception so it reaches fail like every other
            // start error.
            if (projection == null) throw new IllegalStateException("No capture token");
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    requestStop();
                }
            }, work);

            // The maximum window bounds give the full display size in pixels, which is passed to
            // the engine along with the screen density.
            WindowMetrics metrics = getSystemService(WindowManager.class)
                    .getMaximumWindowMetrics();
            Rect bounds = metrics.getBounds();
            int density = getResources().getDisplayMetrics().densityDpi;
            engine = new RecordingEngine(this, projection, config, bounds.width(),
                    bounds.height(), density, wantAudio && mic, new RecordingEngine.Listener() {
                @Override public void onLowStorage() {
                    onWorker(new Runnable() {
                        @Override public void run() {
                            finish(ScreenRecorder.texts[ScreenRecorder.T_LOW_SPACE]);
                        }
                    });
                }

                @Override public void onFailure(final String failure) {
                    onWorker(new Runnable() {
                        @Override public void run() {
                            fail(failure);
                        }
                    });
                }
            });
            if (wantAudio && !mic) ScreenRecorder.setNote("no-audio-permission");
            engine.start();
        } catch (Exception error) {
            Log.w(TAG, "start failed", error);
            fail(error.getClass().getSimpleName() + ": " + error.getMessage());
            return START_NOT_STICKY;
        }

        // The state and the active timer switch only after engine.start returns, so elapsedMillis
        // counts from here.
        ScreenRecorder.setState(ScreenRecorder.RECORDING);
        ScreenRecorder.active(true);
        watchVisibility();
        return START_NOT_STICKY;
    }

    private void watchVisibility() {
        lifecycle = new Application.ActivityLifecycleCallbacks() {
            // Going from 0 to 1 visible activities resumes recording. Later increments change only
            // the count.
            @Override public void onActivityStarted(Activity activity) {
                if (!(activity instanceof RecordConsentActivity)
                        && ++visibleActivities == 1) setPaused(false);
            }

            @Override public void onActivityStopped(Activity activity) {
                // The greater-than-zero check keeps the count from going below zero when stops
                // outnumber starts.
                if (!(activity instanceof RecordConsentActivity)
                        && visibleActivities > 0 && --visibleActivities == 0) {
                    setPaused(true);
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override public void onActivityResumed(Activity activity) {
            }

            @Override public void onActivityPaused(Activity activity) {
            }

            @Override public void onActivitySaveInstanceState(Activity activity,
                    Bundle state) {
            }

            @Override public void onActivityDestroyed(Activity activity) {
            }
        };
        getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    /**
     * Synchronized with finish and fail, and returns once stopping is set or the engine is gone,
     * so a late lifecycle callback cannot resume a finished session. It also updates the
     * notification's title and chronometer.
     */
    private synchronized void setPaused(boolean paused) {
        if (stopping || engine == null) return;
        engine.setPaused(paused);
        ScreenRecorder.active(!paused);
        ScreenRecorder.setState(paused
                ? ScreenRecorder.PAUSED : ScreenRecorder.RECORDING);
        publish(recordingNotification(paused));
    }

    /**
     * Runs the action on the caller's thread when there is no worker yet, or when post returns
     * false after the looper has quit.
     */
    private void onWorker(Runnable action) {
        Handler handler = work;
        if (handler == null || !handler.post(action)) action.run();
    }

    void requestStop() {
        onWorker(new Runnable() {
            @Override public void run() {
                finish(null);
            }
        });
    }

    /**
     * Runs finish on the worker and blocks the caller for up to millis milliseconds until it
     * completes. On timeout or interrupt it returns early while the stop carries on. Example: with
     * 3000 and a 5-second save, it returns after about 3 seconds.
     */
    void stopAndWait(long millis) {
        final Object done = new Object();
        // The one-element array lets the anonymous Runnable set a flag that the waiting loop
        // reads, and both sides touch it only under done's lock.
        final boolean[] flag = new boolean[1];
        onWorker(new Runnable() {
            @Override public void run() {
                finish(null);
                synchronized (done) {
                    flag[0] = true;
                    done.notifyAll();
                }
            }
        });
        long deadline = System.currentTimeMillis() + millis;
        synchronized (done) {
            while (!flag[0]) {
                // The remaining time is recomputed on each pass, so a spurious wakeup cannot push
                // back the deadline.
                long waitFor = deadline - System.currentTimeMillis();
                if (waitFor <= 0) return;
                try {
                    done.wait(waitFor);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }
    }

    /**
     * Unlike finish, this skips the SAVING state. If the engine still saved parts, the result is
     * RESULT_SAVED with the reason kept as the error, and the done notification uses the T_FAILED
     * title. With no parts the result is RESULT_FAILED and no done notification is posted.
     */
    private synchronized void fail(String reason) {
        if (stopping) return;
        stopping = true;
        RecordingEngine.Summary summary = engine == null ? null : engine.stop();
        release();
        boolean saved = summary != null && summary.parts > 0;
        ScreenRecorder.finished(saved ? ScreenRecorder.RESULT_SAVED
                : ScreenRecorder.RESULT_FAILED, reason);
        notifyDone(summary, saved
                ? ScreenRecorder.texts[ScreenRecorder.T_FAILED] : null);
        stopSelfQuietly();
    }

    /**
     * result becomes the done-notification title, and null selects the default saved text. The
     * saving notification is posted before engine.stop so it shows while the file is finalized.
     */
    private synchronized void finish(String result) {
        if (stopping) return;
        stopping = true;
        ScreenRecorder.setState(ScreenRecorder.SAVING);
        ScreenRecorder.active(false);
        publish(savingNotification());
        RecordingEngine.Summary summary = engine == null ? null : engine.stop();
        release();
        boolean saved = summary != null && summary.parts > 0;
        // The message is empty when something was saved. Otherwise it is the engine's error, or
        // "Nothing was recorded" when there is no summary or its error is empty.
        ScreenRecorder.finished(saved ? ScreenRecorder.RESULT_SAVED
                : ScreenRecorder.RESULT_FAILED, saved ? ""
                : (summary != null && summary.error.length() > 0
                ? summary.error : "Nothing was recorded"));
        notifyDone(summary, result);
        stopSelfQuietly();
    }

    /**
     * Each resource is nulled after release, so a second call from onDestroy after finish or fail
     * does nothing.
     */
    private void release() {
        if (lifecycle != null) {
            getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            lifecycle = null;
        }
        if (projection != null) {
            try {
                projection.stop();
            } catch (RuntimeException ignored) {
            }
            projection = null;
        }
        if (worker != null) {
            // This can run on the worker itself inside finish, and quitSafely lets that running
            // task complete.
            worker.quitSafely();
            worker = null;
        }
        engine = null;
        if (running == this) running = null;
    }

    private void stopSelfQuietly() {
        try {
            // Any RuntimeException from stopForeground is ignored so that stopSelf still runs.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
        }
        stopSelf();
    }

    @Override public void onDestroy() {
        // If the service is destroyed without any stop path having run, finish still saves the
        // session before the final release.
        if (!stopping) finish(null);
        synchronized (this) { release(); }
        super.onDestroy();
    }

    private PendingIntent launchIntent() {
        Intent launch = new Intent(this, OpenGameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request codes 1, 2 and 3 keep the launch, stop and view PendingIntents distinct.
        return PendingIntent.getActivity(this, 1, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification recordingNotification(boolean paused) {
        String[] text = ScreenRecorder.texts;
        Intent stop = new Intent(this, RecordingService.class).setAction(ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(paused ? text[ScreenRecorder.T_PAUSED]
                        : text[ScreenRecorder.T_RECORDING])
                .setContentText(text[ScreenRecorder.T_RECORDING_HINT])
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(0xFFD32F2F)
                .addAction(new Notification.Action.Builder(null,
                        text[ScreenRecorder.T_SAVE], stopIntent).build());
        if (!paused) {
            // The chronometer base is set to now minus the active time, so it shows the total
            // across pauses. Example: after 90 active seconds, when is now minus 90000 and the
            // timer shows 01:30.
            builder.setUsesChronometer(true).setShowWhen(true)
                    .setWhen(System.currentTimeMillis()
                            - ScreenRecorder.elapsedMillis());
        } else {
            builder.setShowWhen(false);
        }
        PendingIntent launch = launchIntent();
        if (launch != null) builder.setContentIntent(launch);
        return builder.build();
    }

    private Notification savingNotification() {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(ScreenRecorder.texts[ScreenRecorder.T_SAVING])
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)
                .build();
    }

    private void publish(Notification notification) {
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyDone(RecordingEngine.Summary summary, String error) {
        // Nothing is posted unless at least one part was saved. The title is the given error if
        // there is one; otherwise it is the part count through T_SAVED_PARTS when parts exceeds 1
        // (3 parts gives that text with 3), or T_SAVED for a single part.
        if (summary == null || summary.parts <= 0) return;
        String[] text = ScreenRecorder.texts;
        String title = error != null ? error
                : (summary.parts > 1
                ? String.format(text[ScreenRecorder.T_SAVED_PARTS], summary.parts)
                : text[ScreenRecorder.T_SAVED]);
        // By now finished has closed the active timer, so elapsedMillis gives the final duration.
        String body = summary.lastName + " · "
                + RecordingEngine.clock(ScreenRecorder.elapsedMillis())
                + " · " + RecordingEngine.size(summary.bytes);
        Notification.Builder builder = new Notification.Builder(this, DONE_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(body + "\nMovies/L2Sphere"))
                .setAutoCancel(true);
        if (summary.lastUri != null) {
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(summary.lastUri), "video/mp4")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            builder.setContentIntent(PendingIntent.getActivity(this, 3, view,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        try {
            getSystemService(NotificationManager.class).notify(DONE, builder.build());
        } catch (RuntimeException ignored) {
        }
    }
}
