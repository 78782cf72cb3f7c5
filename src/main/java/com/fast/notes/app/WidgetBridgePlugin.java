/*
 * Keeps widget data sent from the web layer in the private SharedPreferences file fn_widgets and
 * makes the home-screen widgets redraw. setEvents, setLanguage and clear write or remove keys and
 * then call refreshWidgets; setFeed only stores the address, which takes effect at the list's next
 * reload. refreshWidgets tells calendar widgets to reload their list and broadcasts
 * ACTION_APPWIDGET_UPDATE to both providers so their onUpdate rebuilds labels and links.
 */
package com.fast.notes.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * WidgetBridge — связь веб↔нативные виджеты рабочего стола Android.
 *
 * <p>Веб передаёт через {@link #setEvents(PluginCall)} JSON событий; плагин кладёт
 * его в SharedPreferences и шлёт broadcast, чтобы провайдеры/сервис виджетов
 * перечитали данные.
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

  /**
   * These names are package-visible, so WidgetEventsStore reads the same file and keys.
   */
  static final String PREFS = "fn_widgets";
  static final String EVENTS_KEY = "fn_widget_events";
  static final String FEED_URL_KEY = "fn_widget_feed_url";
  static final String LANGUAGE_KEY = "fn_widget_language"; // "ru" | "en"

  @PluginMethod
  public void setEvents(PluginCall call) {
    String json = call.getString("json");
    if (json == null) {
      call.reject("json is required");
      return;
    }
    // apply() updates the in-memory preferences at once and writes to disk later, so the reload
    // started by refreshWidgets in this process already sees the new JSON.
    prefs().edit().putString(EVENTS_KEY, json).apply();
    refreshWidgets(getContext());
    call.resolve();
  }

  /**
   * Адрес iCal-канала: принимается только https:// с обязательным #-фрагментом.
   */
  @PluginMethod
  public void setFeed(PluginCall call) {
    String url = call.getString("url");
    if (url == null || !url.startsWith("https://") || !url.contains("#")) {
      call.reject("valid https url is required");
      return;
    }
    prefs().edit().putString(FEED_URL_KEY, url).apply();
    call.resolve();
  }

  /** Язык виджетов ("ru"/"en"). */
  @PluginMethod
  public void setLanguage(PluginCall call) {
    String lang = call.getString("language");
    // A missing language is null, fails both checks and is rejected.
    if (!"ru".equals(lang) && !"en".equals(lang)) {
      call.reject("language must be ru or en");
      return;
    }
    prefs().edit().putString(LANGUAGE_KEY, lang).apply();
    refreshWidgets(getContext());
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Only these three keys are removed; any other entries in the file stay.
    prefs().edit().remove(EVENTS_KEY).remove(FEED_URL_KEY).remove(LANGUAGE_KEY).apply();
    refreshWidgets(getContext());
    call.resolve();
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void refreshWidgets(Context ctx) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);

    // Список календаря перечитывает сервис (он зовёт WidgetEventsStore).
    int[] calIds = mgr.getAppWidgetIds(new ComponentName(ctx, CalendarWidgetProvider.class));
    // getAppWidgetIds returns an empty array when no widget of that kind is placed, so nothing is
    // sent.
    if (calIds.length > 0) {
      // Triggers the factory's onDataSetChanged; the broadcast then reruns onUpdate, which
      // refreshes the header date and texts and notifies the list again.
      mgr.notifyAppWidgetViewDataChanged(calIds, R.id.widget_event_list);
      Intent calUpdate = new Intent(ctx, CalendarWidgetProvider.class);
      calUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      calUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, calIds);
      ctx.sendBroadcast(calUpdate);
    }

    int[] recIds = mgr.getAppWidgetIds(new ComponentName(ctx, QuickRecordWidgetProvider.class));
    // The quick-record widget has no list, so only the update broadcast is sent, to pick up a
    // language change.
    if (recIds.length > 0) {
      Intent recUpdate = new Intent(ctx, QuickRecordWidgetProvider.class);
      recUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      recUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, recIds);
      ctx.sendBroadcast(recUpdate);
    }
  }
}
