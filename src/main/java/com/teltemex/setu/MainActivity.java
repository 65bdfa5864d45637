/*
 * Hosts the Capacitor bridge and registers BackgroundModePlugin before super.onCreate, so the
 * bridge it builds includes that plugin.
 */
package com.teltemex.setu;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundModePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
