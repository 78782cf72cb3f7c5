/*
 * Capacitor's main activity; it registers the local WidgetBridge and ShellUi plugins before
 * super.onCreate builds the bridge.
 */
package com.fast.notes.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Локальные плагины регистрируются до super.onCreate.
    registerPlugin(WidgetBridgePlugin.class);
    registerPlugin(ShellUiPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
