package com.teltemex.setu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheBridgeWithThePluginTheConfigAndThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("BackgroundMode"));
        assertEquals("com.teltemex.setu", bridge.getConfig().getString("appId"));

        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals("http://localhost", url);
        // The web view asks the bridge's local server for the page it loads.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url + "/") : new HashMap<>());
        // The \A delimiter makes the whole response stream a single token.
        String page = new Scanner(bridge.getLocalServer().shouldInterceptRequest(request).getData()).useDelimiter("\\A").next();
        assertTrue(page.contains("<h1>Setu</h1>"));
        // The page must reference androidBridge, the interface the plugin test posts its calls to.
        assertTrue(page.contains("androidBridge"));

        // Every id in R.java names its resource.
        Resources resources = activity.getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // Dots in entry names become underscores, because R field names can't hold dots; a
                // style named "Theme.App" has the field Theme_App.
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                    resources.getResourceTypeName(field.getInt(null)) + "/"
                        + resources.getResourceEntryName(field.getInt(null)).replace('.', '_'));
            }
        }
    }
}
