/*
 * Bridges a JavaScript plugin named BackgroundMode to BackgroundModeService. Start parameters
 * travel in an intent, and later changes reach the running service through its static instance.
 * Every call resolves with no data, even when the service isn't running and nothing happens.
 */
package com.teltemex.setu;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundMode")
public class BackgroundModePlugin extends Plugin {

    @PluginMethod
    public void enable(PluginCall call) {
        String title = call.getString("title", "Uploading...");
        String text = call.getString("text", "");

        Intent intent = new Intent(getContext(), BackgroundModeService.class);
        intent.setAction("START");
        intent.putExtra("title", title);
        intent.putExtra("text", text);

        // From Android O, a background start must use startForegroundService, which obliges the
        // service to call startForeground soon after; onStartCommand does so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }

        call.resolve();
    }

    @PluginMethod
    public void updateNotification(PluginCall call) {
        String title = call.getString("title", "Uploading...");
        String text = call.getString("text", "");
        int progress = call.getInt("progress", -1);

        BackgroundModeService service = BackgroundModeService.getInstance();
        // getInstance is null before the service's onCreate runs or after its onDestroy, so an
        // update sent then is lost.
        if (service != null) {
            service.updateNotification(title, text, progress);
        }

        call.resolve();
    }

    @PluginMethod
    public void disable(PluginCall call) {
        boolean showComplete = Boolean.TRUE.equals(call.getBoolean("showComplete", false));
        String completeTitle = call.getString("completeTitle", "Upload complete");
        String completeText = call.getString("completeText", "");

        BackgroundModeService service = BackgroundModeService.getInstance();
        // The completion notice is posted before stopService, while the instance still exists. Its
        // separate ID keeps it on screen after the ongoing notification is removed.
        if (service != null && showComplete) {
            service.showCompletionNotification(completeTitle, completeText);
        }

        Intent intent = new Intent(getContext(), BackgroundModeService.class);
        getContext().stopService(intent);

        call.resolve();
    }
}
