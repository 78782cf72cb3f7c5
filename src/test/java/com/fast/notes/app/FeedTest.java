/*
 * Checks that the calendar list factory takes its events from the feed link stored in preferences,
 * and that it keeps the stored events when the feed refuses the request or sends an unusable body.
 * Each reload starts an https server on a free port that accepts only the bearer token "a+b/c". It
 * then stores one event and the feed link, with the token in the link's fragment, and reads the
 * first row's title. Only one server fits in the shared field, so a test that reloads twice must
 * call stop in between, and @After stops the last server.
 */
package com.fast.notes.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
  /**
   * One event tomorrow from 09:00 to 10:00. The first row's title therefore shows which source
   * won.
   */
  private static final String STORED = "{\"events\":[" + WidgetsTest.event("Stored", WidgetsTest.at(1, 9), WidgetsTest.at(1, 10), false, "null") + "]}";
  private static final String FEED = "{\"events\":[" + WidgetsTest.event("From feed", WidgetsTest.at(1, 9), WidgetsTest.at(1, 10), false, "null") + "]}";
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpsServer server;

  @After
  public void stop() {
    server.stop(0);
  }

  /** Serves the body to the token "a+b/c", stores the feed link with the given fragment, reloads the list. */
  private String firstTitleAfterReload(String body, String fragment) throws Exception {
    server = FeedServer.start(0, "a+b/c", body.getBytes(StandardCharsets.UTF_8), "target/feed.p12", "changeit");
    WidgetsTest.save(app, WidgetBridgePlugin.EVENTS_KEY, STORED);
    WidgetsTest.save(app, WidgetBridgePlugin.FEED_URL_KEY,
      "https://localhost:" + server.getAddress().getPort() + "/widget/events?v=1#" + fragment);
    // getViewAt follows onCreate directly, so the feed must have been read by the time onCreate
    // returns.
    RemoteViewsFactory factory = Robolectric.setupService(CalendarWidgetService.class).onGetViewFactory(new Intent());
    factory.onCreate();
    return WidgetsTest.text(factory.getViewAt(0).apply(app, null), R.id.item_title);
  }

  @Test
  public void listReloadTakesTheFeedsEvents() throws Exception {
    // "a%2Bb%2Fc" decodes to the token "a+b/c".
    assertEquals("From feed", firstTitleAfterReload(FEED, "a%2Bb%2Fc"));
    stop();
    // This also has to yield "a+b/c", so a literal '+' in the fragment stays a plus and does not
    // become a space.
    assertEquals("From feed", firstTitleAfterReload(FEED, "a+b%2Fc"));
  }

  @Test
  public void aRefusedOrUnusableFeedKeepsTheStoredEvents() throws Exception {
    // A wrong token gets 401 from the server.
    assertEquals("Stored", firstTitleAfterReload(FEED, "wrong"));
    stop();
    // Here the token is right, but the body has no "events" array.
    assertEquals("Stored", firstTitleAfterReload("{\"items\":[]}", "a%2Bb%2Fc"));
  }
}
