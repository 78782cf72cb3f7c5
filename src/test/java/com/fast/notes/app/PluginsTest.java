/*
 * Calls the WidgetBridge and ShellUi plugins through AppHost.call, the way the web layer does, and
 * checks the JavaScript answer, the stored preferences, the widget broadcasts and the views. JUnit
 * creates a new instance for each test, so every test gets a fresh activity launched without a
 * deep link. DataChangeRecorder replaces AppWidgetManager's data-change notice and writes the ids
 * into a static list. Nothing empties that list between tests, so a test clears it before acting.
 * label replays the recorded update broadcasts into the provider each one names, so the
 * quick-record label can be read back.
 */
package com.fast.notes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = PluginsTest.DataChangeRecorder.class)
public class PluginsTest extends AppHost {
  /**
   * Static, so the shadow can add to it without a reference to a test instance.
   */
  private static final List<Integer> dataChanged = new ArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  private final MainActivity activity = launch(null);

  /** Records which widgets' lists were told that their data changed. */
  @Implements(AppWidgetManager.class)
  public static class DataChangeRecorder extends ShadowAppWidgetManager {
    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
      // Only notices for the event list view are kept; any other view id is ignored.
      if (viewId == R.id.widget_event_list) for (int id : ids) dataChanged.add(id);
    }
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
  }

  /**
   * The answer is the JavaScript text, so success is matched as a substring.
   */
  private static void assertResolved(String answer) {
    assertTrue(answer, answer.contains("\"success\":true"));
  }

  private static void assertRejected(String answer, String message) {
    assertTrue(answer, answer.contains("\"success\":false") && answer.contains(message));
  }

  private boolean redrawn(Class<?> provider, int id) {
    // Scans every broadcast sent so far in the test. It is true if any update names the provider
    // class and lists the widget id among its ids.
    for (Intent sent : shadowOf(app).getBroadcastIntents()) {
      if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
          && sent.getComponent().getClassName().equals(provider.getName())
          && Arrays.stream(sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)).anyMatch(i -> i == id)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Robolectric hands an explicit widget update to every provider whose filter matches; the system
   * hands it to the named one only. This hands each sent update to the provider it names, last.
   */
  private String label(int widget) throws Exception {
    // Each provider is created through its no-arg constructor, and the broadcasts are replayed in
    // send order.
    for (Intent sent : shadowOf(app).getBroadcastIntents()) {
      ((BroadcastReceiver) Class.forName(sent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
        .onReceive(app, sent);
    }
    return WidgetsTest.text(widgets.getViewFor(widget), R.id.quick_record_label);
  }

  private String bridge(String method, String options) {
    return call(activity, "WidgetBridge", method, options);
  }

  @Test
  public void setEventsStoresTheJsonAndRefreshesTheCalendar() {
    int widget = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
    dataChanged.clear();
    // The events JSON travels as an escaped string inside the options and is stored verbatim.
    assertResolved(bridge("setEvents", "{\"json\":\"{\\\"events\\\":[]}\"}"));
    assertEquals("{\"events\":[]}", prefs().getString(WidgetBridgePlugin.EVENTS_KEY, null));
    assertTrue(dataChanged.contains(widget));
    assertTrue(redrawn(CalendarWidgetProvider.class, widget));

    assertRejected(bridge("setEvents", "{}"), "json is required");
  }

  @Test
  public void setFeedKeepsOnlyHttpsUrlsWithAToken() {
    // A plain http link is refused, and so is an https link without a fragment. The check at 264
    // shows neither is stored.
    assertRejected(bridge("setFeed", "{\"url\":\"http://feed.test/e#t\"}"), "valid https url is required");
    assertRejected(bridge("setFeed", "{\"url\":\"https://feed.test/e\"}"), "valid https url is required");
    assertNull(prefs().getString(WidgetBridgePlugin.FEED_URL_KEY, null));

    // The link is stored as given, fragment included.
    assertResolved(bridge("setFeed", "{\"url\":\"https://feed.test/e#t\"}"));
    assertEquals("https://feed.test/e#t", prefs().getString(WidgetBridgePlugin.FEED_URL_KEY, null));
  }

  @Test
  public void setLanguageRelabelsPlacedWidgets() throws Exception {
    int widget = widgets.createWidget(QuickRecordWidgetProvider.class, R.layout.widget_quick_record);
    assertResolved(bridge("setLanguage", "{\"language\":\"ru\"}"));
    assertEquals("Записать", label(widget));
    assertResolved(bridge("setLanguage", "{\"language\":\"en\"}"));
    assertEquals("en", prefs().getString(WidgetBridgePlugin.LANGUAGE_KEY, null));
    assertEquals("Record", label(widget));

    // An unsupported or missing language is refused and leaves the stored "en" in place.
    assertRejected(bridge("setLanguage", "{\"language\":\"de\"}"), "language must be ru or en");
    assertRejected(bridge("setLanguage", "{}"), "language must be ru or en");
    assertEquals("en", prefs().getString(WidgetBridgePlugin.LANGUAGE_KEY, null));
  }

  @Test
  public void clearDropsEverythingAndRefreshesWidgets() {
    int widget = widgets.createWidget(QuickRecordWidgetProvider.class, R.layout.widget_quick_record);
    // commit writes synchronously, so these values exist before clear runs.
    prefs().edit().putString(WidgetBridgePlugin.EVENTS_KEY, "{}").putString(WidgetBridgePlugin.FEED_URL_KEY, "https://a/#b")
      .putString(WidgetBridgePlugin.LANGUAGE_KEY, "en").commit();

    assertResolved(bridge("clear", "{}"));
    // An empty map means clear removed every key in the file, not only the three set above.
    assertTrue(prefs().getAll().isEmpty());
    assertTrue(redrawn(QuickRecordWidgetProvider.class, widget));
  }

  @Test
  public void systemBarStripsTakeTheColoursAndTheInsets() {
    // "top" overrides color for the top strip, while the bottom strip takes color.
    assertResolved(call(activity, "ShellUi", "setSystemBarsBackground", "{\"color\":\"#000000\",\"top\":\"#FFFFFF\"}"));
    ViewGroup content = activity.findViewById(android.R.id.content);
    View top = content.getChildAt(0);
    View bottom = content.getChildAt(1);
    assertEquals(0xFFFFFFFF, ((ColorDrawable) top.getBackground()).getColor());
    assertEquals(0xFF000000, ((ColorDrawable) bottom.getBackground()).getColor());

    // Insets with top 48 and bottom 96 should become the strips' heights.
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96)).build().toWindowInsets());
    assertEquals(48, top.getLayoutParams().height);
    assertEquals(96, bottom.getLayoutParams().height);

    // A call without color is refused.
    assertRejected(call(activity, "ShellUi", "setSystemBarsBackground", "{}"), "(или color)");
    // One bad value refuses the whole call. The checks that follow show neither strip changed.
    assertRejected(call(activity, "ShellUi", "setSystemBarsBackground", "{\"color\":\"#00FF00\",\"bottom\":\"blue-ish\"}"), "#RRGGBB");
    assertEquals(0xFFFFFFFF, ((ColorDrawable) top.getBackground()).getColor());
    assertEquals(0xFF000000, ((ColorDrawable) bottom.getBackground()).getColor());
  }

  @Test
  public void pushIsAvailableOnlyWithAnInitialisedFirebaseApp() {
    // This is false while no FirebaseApp is initialised and true once one is.
    assertTrue(call(activity, "ShellUi", "isPushAvailable", "{}").contains("{\"available\":false}"));
    FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
      .setProjectId("p").setApiKey("k").build());
    assertTrue(call(activity, "ShellUi", "isPushAvailable", "{}").contains("{\"available\":true}"));
  }
}
