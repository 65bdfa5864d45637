/*
 * Runs an upload as a started foreground service whose ongoing notification shows a title, text
 * and progress bar. onCreate publishes the instance in a static field and creates both
 * notification channels. onStartCommand builds and keeps a notification builder and enters the
 * foreground. updateNotification rewrites that builder and reposts it under the same ID, while
 * showCompletionNotification posts a separate dismissible notice on a second channel. onDestroy
 * clears the static field, so callers see null once the service is gone.
 */
package com.teltemex.setu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class BackgroundModeService extends Service {
    private static final String CHANNEL_ID = "researcher_upload";
    private static final String COMPLETE_CHANNEL_ID = "researcher_upload_done";
    private static final int ONGOING_NOTIFICATION_ID = 9001;
    private static final int COMPLETE_NOTIFICATION_ID = 9002;

    /**
     * Only one instance is tracked: it is set in onCreate and cleared in onDestroy. It is the
     * plugin's way into the running service, so null means the service is not running.
     */
    private static BackgroundModeService instance;

    public static BackgroundModeService getInstance() {
        return instance;
    }

    /**
     * Null until the first onStartCommand. It is kept so that updates change only the title, text
     * and progress, and keep the icon, tap action and ongoing flag.
     */
    private NotificationCompat.Builder notifBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // On Android O and later, channels must exist before the first notification, so they are
        // created here, before onStartCommand can post one.
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = "Uploading...";
        String text = "";

        if (intent != null) {
            // A missing extra keeps its default, and a null intent keeps both.
            title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : title;
            text = intent.getStringExtra("text") != null ? intent.getStringExtra("text") : text;
        }

        // Tapping either notification opens the app's launcher activity. Android 12 requires an
        // explicit mutability flag on a PendingIntent, hence FLAG_IMMUTABLE.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // setOnlyAlertOnce keeps frequent progress reposts from alerting again. The bar starts
        // indeterminate until a progress value arrives.
        notifBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, 0, true);

        Notification notification = notifBuilder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, the three-argument overload declares the data-sync foreground
            // service type.
            startForeground(ONGOING_NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }

        // The upload ends with the app, so the system must not recreate the service after it is
        // killed.
        return START_NOT_STICKY;
    }

    public void updateNotification(String title, String text, int progress) {
        // An update that arrives before onStartCommand has built the notification is ignored.
        if (notifBuilder == null) return;

        notifBuilder.setContentTitle(title);
        notifBuilder.setContentText(text);

        // progress 0..100 -> determinate progress bar
        // anything else   -> indeterminate
        if (progress < 0) {
            notifBuilder.setProgress(100, 0, true);
        } else if (progress <= 100) {
            // For example, 42 shows a bar 42% full, and 100 shows a full bar that still stays
            // ongoing.
            notifBuilder.setProgress(100, progress, false);
        } else {
            notifBuilder.setProgress(100, 0, true);
        }

        // Reposting under ONGOING_NOTIFICATION_ID replaces the foreground notification in place
        // instead of adding a second one.
        NotificationManagerCompat.from(this).notify(
            ONGOING_NOTIFICATION_ID,
            notifBuilder.build()
        );
    }

    public void showCompletionNotification(String title, String text) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Auto-cancel removes this notice when it is tapped. It is not the foreground
        // notification, so it survives stopService.
        Notification notification = new NotificationCompat.Builder(this, COMPLETE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build();

        NotificationManagerCompat.from(this).notify(COMPLETE_NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = getSystemService(NotificationManager.class);

            NotificationChannel uploadChannel = new NotificationChannel(
                CHANNEL_ID,
                "Upload Progress",
                NotificationManager.IMPORTANCE_LOW
            );
            uploadChannel.setDescription("Shows progress while uploading audio files");
            // createNotificationChannel with an existing ID creates no duplicate, so repeating
            // this on each onCreate is harmless.
            mgr.createNotificationChannel(uploadChannel);

            NotificationChannel doneChannel = new NotificationChannel(
                COMPLETE_CHANNEL_ID,
                "Upload Complete",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            doneChannel.setDescription("Notifies when an upload finishes");
            mgr.createNotificationChannel(doneChannel);
        }
    }
}
