/*
 * Checks what the calendar and quick-record widgets show in each language, where a tap on them
 * leads, and WidgetEventsStore's colour and language rules. Widgets are placed through
 * Robolectric's AppWidgetManager shadow. The static helpers are also used by FeedTest and
 * PluginsTest. save writes to the plugin's preferences, event builds an event's JSON with UTC ISO
 * times, at makes dates relative to today, and text reads a TextView.
 */
package com.fast.notes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  /**
   * commit writes synchronously, so a provider or store that reads right after sees the value.
   */
  static void save(Context context, String key, String value) {
    context.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
  }

  /**
   * Formats in UTC with a literal Z. For example, 09:00 local in a UTC+3 zone gives
   * "...T06:00:00.000Z".
   */
  static String iso(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  /**
   * color is inserted raw, so callers pass "null" or a quoted string. The title doubles as the id.
   */
  static String event(String title, Date start, Date end, boolean allDay, String color) {
    return "{\"id\":\"" + title + "\",\"title\":\"" + title + "\",\"startAt\":\"" + iso(start) + "\",\"endAt\":\""
      + iso(end) + "\",\"allDay\":" + allDay + ",\"color\":" + color + "}";
  }

  /** Today at the given hour in the device time zone, moved by days. */
  static Date at(int days, int hour) {
    Calendar day = Calendar.getInstance();
    day.set(Calendar.HOUR_OF_DAY, hour);
    day.set(Calendar.MINUTE, 0);
    day.set(Calendar.SECOND, 0);
    day.set(Calendar.MILLISECOND, 0);
    // Adding to DAY_OF_YEAR rolls over month and year ends. at(-1, 9) is yesterday at 09:00.
    day.add(Calendar.DAY_OF_YEAR, days);
    return day.getTime();
  }

  /**
   * Returns the view the provider drew into the newly created widget.
   */
  private View place(Class<? extends AppWidgetProvider> provider, int layout) {
    return widgets.getViewFor(widgets.createWidget(provider, layout));
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private Intent tap(View root, int id) {
    root.findViewById(id).performClick();
    // Returns the intent that the click started and removes it from the queue.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void calendarWidgetShowsHeaderInTheWidgetLanguageAndOpensTheCalendar() {
    // The language is saved before placing, since the provider reads it while drawing.
    save(app, WidgetBridgePlugin.LANGUAGE_KEY, "en");
    View en = place(CalendarWidgetProvider.class, R.layout.widget_calendar);
    assertEquals("Calendar", text(en, R.id.widget_title));
    assertEquals(new SimpleDateFormat("d MMMM", Locale.US).format(new Date()), text(en, R.id.widget_header_date));
    assertEquals("Your schedule is clear", text(en, R.id.widget_empty));

    Intent opened = tap(en, R.id.widget_header);
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("fastnotes://calendar", opened.getDataString());

    save(app, WidgetBridgePlugin.LANGUAGE_KEY, "ru");
    View ru = place(CalendarWidgetProvider.class, R.layout.widget_calendar);
    assertEquals("Календарь", text(ru, R.id.widget_title));
    assertEquals(new SimpleDateFormat("d MMMM", new Locale("ru", "RU")).format(new Date()), text(ru, R.id.widget_header_date));
    assertEquals("Всё свободно — ближайших событий нет", text(ru, R.id.widget_empty));
  }

  @Test
  public void eventListShowsUpcomingEventsUnderDayHeaders() {
    save(app, WidgetBridgePlugin.LANGUAGE_KEY, "en");
    // The list has six entries. "Ended" finished yesterday and "Bad" has an unparseable start, so
    // only four rows remain. "Holiday" is an all-day event starting at today's midnight, and it
    // stays.
    save(app, WidgetBridgePlugin.EVENTS_KEY, "{\"events\":["
      + event("Holiday", at(0, 0), at(0, 0), true, "\"#fa8c16\"") + ","
      + event("Ended", at(-1, 9), at(-1, 10), false, "null") + ","
      + event("Standup", at(1, 9), at(1, 10), false, "\"#FA8C16 \"") + ","
      + "{\"id\":\"bad\",\"title\":\"Bad\",\"startAt\":\"tomorrow\",\"endAt\":\"" + iso(at(1, 10)) + "\"},"
      + event("Review", at(1, 14), at(1, 15), false, "\"#123456\"") + ","
      + event("Retro", at(2, 9), at(2, 10), false, "\"#13c2c2\"") + "]}");

    RemoteViewsFactory factory = Robolectric.setupService(CalendarWidgetService.class).onGetViewFactory(new Intent());
    factory.onCreate();
    assertEquals(4, factory.getCount());

    // The columns are day header, title, time and bar colour. Review's header is null because it
    // falls on Standup's day. "#fa8c16" and "#FA8C16 " both give #d59800, so case and surrounding
    // spaces are ignored.
    String[][] rows = {
      {"Today", "Holiday", "All day", "#d59800"},
      {"Tomorrow", "Standup", "09:00", "#d59800"},
      {null, "Review", "14:00", "#398ad6"},
      {new SimpleDateFormat("EE, d MMM", Locale.US).format(at(2, 9)), "Retro", "09:00", "#00afaf"},
    };
    ListView list = place(CalendarWidgetProvider.class, R.layout.widget_calendar).findViewById(R.id.widget_event_list);
    View[] views = new View[rows.length];
    for (int i = 0; i < rows.length; i++) {
      RemoteViews row = factory.getViewAt(i);
      // The launcher's list adapter marks each row as a collection child before applying it.
      row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
      View view = views[i] = row.apply(app, list);
      View header = view.findViewById(R.id.item_day_header);
      assertEquals(rows[i][0] != null, header.getVisibility() == View.VISIBLE);
      if (rows[i][0] != null) assertEquals(rows[i][0], text(view, R.id.item_day_header));
      assertEquals(rows[i][1], text(view, R.id.item_title));
      assertEquals(rows[i][2], text(view, R.id.item_time));
      int bar = ((ColorDrawable) view.findViewById(R.id.item_color_bar).getBackground()).getColor();
      // The mask drops the alpha, and the format gives six lowercase hex digits.
      assertEquals(rows[i][3], String.format("#%06x", bar & 0xffffff));
    }
    // The adapter hands back the applied rows, so the click lands on the real row view.
    list.setAdapter(new ArrayAdapter<View>(app, 0, views) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        return views[position];
      }
    });
    list.measure(1000, 1000);
    list.layout(0, 0, 1000, 1000);
    // A tap on a row should open the calendar link, as the header does.
    list.performItemClick(views[1], 1, 1);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("fastnotes://calendar", opened.getDataString());

    StringBuilder many = new StringBuilder("{\"events\":[");
    // The list holds 25 events, all tomorrow. After onDataSetChanged reloads, only 20 are counted.
    for (int i = 0; i < 25; i++) many.append(i == 0 ? "" : ",").append(event("E" + i, at(1, 9), at(1, 10), false, "null"));
    save(app, WidgetBridgePlugin.EVENTS_KEY, many + "]}");
    factory.onDataSetChanged();
    assertEquals(20, factory.getCount());
  }

  @Test
  public void quickRecordWidgetIsLabelledInTheWidgetLanguageAndOpensRecording() {
    save(app, WidgetBridgePlugin.LANGUAGE_KEY, "en");
    View en = place(QuickRecordWidgetProvider.class, R.layout.widget_quick_record);
    assertEquals("Record", text(en, R.id.quick_record_label));
    // The icon's content description follows the widget language too.
    assertEquals("Quick capture", en.findViewById(R.id.quick_record_icon).getContentDescription());
    assertEquals("fastnotes://record", tap(en, R.id.quick_record_root).getDataString());

    save(app, WidgetBridgePlugin.LANGUAGE_KEY, "ru");
    View ru = place(QuickRecordWidgetProvider.class, R.layout.widget_quick_record);
    assertEquals("Записать", text(ru, R.id.quick_record_label));
    assertEquals("Быстрая запись", ru.findViewById(R.id.quick_record_icon).getContentDescription());
  }

  @Test
  public void storeRules() {
    // A null colour maps to #398ad6. " #722ED1" shows that spaces and case don't matter. #4FA866
    // only becomes lowercase, and #eb2f96 is replaced.
    assertEquals("#398ad6", WidgetEventsStore.categoryColor(null));
    assertEquals("#9978cf", WidgetEventsStore.categoryColor(" #722ED1"));
    assertEquals("#4fa866", WidgetEventsStore.categoryColor("#4FA866"));
    assertEquals("#e06065", WidgetEventsStore.categoryColor("#eb2f96"));

    save(app, WidgetBridgePlugin.EVENTS_KEY, "{\"events\":[" + event("A", at(1, 9), at(1, 10), false, "null") + "]}");
    // An event with a null colour loads as #1677ff, unlike categoryColor(null).
    assertEquals("#1677ff", WidgetEventsStore.loadUpcoming(app).get(0).color);

    // The default locale is restored in finally so that later tests keep it. With no stored
    // language, isEnglish follows the default locale; a stored "en" overrides a Russian one.
    Locale system = Locale.getDefault();
    try {
      Locale.setDefault(Locale.US);
      assertTrue(WidgetEventsStore.isEnglish(app));
      Locale.setDefault(new Locale("ru", "RU"));
      assertFalse(WidgetEventsStore.isEnglish(app));
      save(app, WidgetBridgePlugin.LANGUAGE_KEY, "en");
      assertTrue(WidgetEventsStore.isEnglish(app));
    } finally {
      Locale.setDefault(system);
    }
  }
}
