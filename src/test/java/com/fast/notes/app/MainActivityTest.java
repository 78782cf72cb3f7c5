/*
 * Launches MainActivity with a deep link and checks that the Capacitor bridge has both app plugins
 * and keeps the launch URI unchanged.
 */
package com.fast.notes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends AppHost {

  /** Also the app's start under its host: -DdeepLink=fastnotes://calendar picks the link. */
  @Test
  public void deepLinkLaunchBringsUpTheBridgeWithBothPlugins() {
    // Without the property, the quick-record link is used.
    String link = System.getProperty("deepLink", "fastnotes://record");
    Bridge bridge = launch(link).getBridge();

    assertNotNull(bridge.getPlugin("WidgetBridge"));
    assertNotNull(bridge.getPlugin("ShellUi"));
    assertEquals(link, bridge.getIntentUri().toString());
    // Printed so that a run by hand shows what came up.
    System.out.println("MainActivity up: bridge " + bridge.getLocalUrl() + ", plugins "
      + bridge.getPlugin("WidgetBridge").getInstance().getClass().getSimpleName() + " and "
      + bridge.getPlugin("ShellUi").getInstance().getClass().getSimpleName() + ", intent URI " + bridge.getIntentUri());
  }
}
