/*
 * Drives the BackgroundMode plugin through the same JavaScript message path the page uses, then
 * checks the notifications it posts. Each test starts a fresh MainActivity. call() posts a message
 * and waits for the plugin's success reply. startRecordedService() plays Android's part by turning
 * the start intent the plugin recorded into a running service, so tests that need the service call
 * enable and then startRecordedService before updating or disabling. The service is reached
 * through a static accessor, so any running instance is torn down after each test.
 */
package com.teltemex.setu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Calls the plugin as the web page does, through the "androidBridge" interface of MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundModePluginTest {
    private MainActivity activity;
    private NotificationManager notifications;
    /**
     * Incremented on every call so each message carries an id unique within the test, which lets
     * the reply be matched to its call.
     */
    private int callbackId;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void destroyService() {
        // Tests that destroy the service through its controller leave getInstance null, so this
        // skips them.
        if (BackgroundModeService.getInstance() != null) BackgroundModeService.getInstance().onDestroy();
    }

    /** Posts the call as the page does and checks that its success answer reaches the page. */
    private void call(String method, String options) throws InterruptedException {
        Bridge bridge = activity.getBridge();
        // Pre-increment makes the first id "1".
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"BackgroundMode\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        // A countdown task queued through bridge.execute after the posted message gives the plugin
        // call time to run; the assertion fails if five seconds pass first.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Runs tasks waiting on the main looper, such as the reply to the page, before the last
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The reply must be a fromNative call carrying this call's id and success true; the reply
        // text itself is the failure message.
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative(")
            && answer.contains("\"callbackId\":\"" + id + "\"") && answer.contains("\"success\":true"));
    }

    /** Android's part: creates the service that the plugin started, with the intent it was started with. */
    private ServiceController<BackgroundModeService> startRecordedService() {
        // Consumes the recorded intent; if the plugin started nothing this is null and the next
        // line throws.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BackgroundModeService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with the recorded intent, flags 0 and startId 1,
        // as Android would.
        return Robolectric.buildService(BackgroundModeService.class, started).create().startCommand(0, 1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so it
        // still compares as a string.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private void assertOpensTheApp(Notification notification) {
        // The saved intent is the one wrapped in the PendingIntent, so this checks what a tap
        // opens.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    private void assertOngoing(String title, String text, boolean indeterminate, int progress) {
        Notification ongoing = shadowOf(notifications).getNotification(9001);
        assertEquals("researcher_upload", ongoing.getChannelId());
        assertEquals(title, text(ongoing, Notification.EXTRA_TITLE));
        assertEquals(text, text(ongoing, Notification.EXTRA_TEXT));
        // Indeterminate and progress are checked together: out-of-range or absent progress gives
        // indeterminate with progress 0.
        assertEquals(indeterminate, ongoing.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(progress, ongoing.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertOpensTheApp(ongoing);
    }

    @Test
    public void enableStartsTheForegroundServiceWithTheOngoingNotification() throws Exception {
        call("enable", "{\"title\":\"Sending\",\"text\":\"3 files\"}");
        BackgroundModeService service = startRecordedService().get();
        // startForeground was given the same id as the ongoing notification.
        assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());
        assertOngoing("Sending", "3 files", true, 0);
        // enable creates both channels, including the completion one, before disable is ever
        // called.
        assertNotNull(notifications.getNotificationChannel("researcher_upload"));
        assertNotNull(notifications.getNotificationChannel("researcher_upload_done"));
    }

    @Test
    public void missingOptionsShowTheDefaultsAndAKilledServiceIsNotRecreated() throws Exception {
        call("enable", "{}");
        BackgroundModeService service = startRecordedService().get();
        assertOngoing("Uploading...", "", true, 0);
        service.updateNotification("Sending", "3 files", 10);
        // A null intent with startId 2 reposts the ongoing notification with its defaults,
        // overwriting the update, and START_NOT_STICKY tells Android not to recreate a killed
        // service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertOngoing("Uploading...", "", true, 0);
    }

    @Test
    public void updateNotificationChangesTheOngoingNotification() throws Exception {
        call("enable", "{}");
        startRecordedService();
        call("updateNotification", "{\"title\":\"Sending\",\"text\":\"half\",\"progress\":50}");
        assertOngoing("Sending", "half", false, 50);
    }

    @Test
    public void progressFrom0To100IsDeterminateAndAnyOtherIsNot() throws Exception {
        call("enable", "{}");
        startRecordedService();
        // Progress is determinate only from 0 to 100 inclusive: 100 and 0 are shown as given,
        // while 101 and a missing value fall back to indeterminate 0, and the title and text keep
        // their defaults when absent.
        call("updateNotification", "{\"progress\":100}");
        assertOngoing("Uploading...", "", false, 100);
        call("updateNotification", "{\"progress\":101}");
        assertOngoing("Uploading...", "", true, 0);
        call("updateNotification", "{\"progress\":0}");
        assertOngoing("Uploading...", "", false, 0);
        call("updateNotification", "{}");
        assertOngoing("Uploading...", "", true, 0);
    }

    @Test
    public void updateWithNoServiceIsDroppedAndStillResolves() throws Exception {
        // With no enable there is no service, yet call() still asserts a success reply; nothing is
        // posted.
        call("updateNotification", "{\"progress\":50}");
        assertNull(shadowOf(notifications).getNotification(9001));
    }

    @Test
    public void disableShowsTheCompletionNoticeAndStopsTheService() throws Exception {
        call("enable", "{}");
        ServiceController<BackgroundModeService> service = startRecordedService();
        call("disable", "{\"showComplete\":true,\"completeText\":\"3 files sent\"}");
        // The completion notice uses its own id and channel, a fixed title and auto-cancel, so a
        // tap dismisses it.
        Notification done = shadowOf(notifications).getNotification(9002);
        assertEquals("researcher_upload_done", done.getChannelId());
        assertEquals("Upload complete", text(done, Notification.EXTRA_TITLE));
        assertEquals("3 files sent", text(done, Notification.EXTRA_TEXT));
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertOpensTheApp(done);
        // disable only asks Android to stop the service; Robolectric records the request, so the
        // test destroys the service itself.
        assertEquals(BackgroundModeService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(BackgroundModeService.getInstance());
    }

    @Test
    public void disableWithoutShowCompleteOnlyStops() throws Exception {
        call("enable", "{}");
        startRecordedService();
        call("disable", "{}");
        // With no showComplete no notice is posted, but the stop is still requested.
        assertNull(shadowOf(notifications).getNotification(9002));
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
    }
}
