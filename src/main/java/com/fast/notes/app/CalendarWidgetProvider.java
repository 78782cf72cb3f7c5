/*
 * Builds the calendar home-screen widget for each id passed to onUpdate: a localized title,
 * today's date, an empty-state text and a scrolling event list whose rows come from
 * CalendarWidgetService through a remote adapter. The header, the empty view and every row open
 * MainActivity on the calendar deep link. Row taps work by merging each row's fill-in intent into
 * the mutable template set here. deepLink is shared with QuickRecordWidgetProvider, and each
 * widget ends with a request for its list data to be reloaded.
 */
package com.fast.notes.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Провайдер виджета «Календарь»: шапка с датой + прокручиваемый список событий.
 * Содержимое списка отдаёт {@link CalendarWidgetService}.
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);

      boolean en = WidgetEventsStore.isEnglish(context);
      // Uses the widget language's locale; "d MMMM" gives the day number and full month name with
      // no year, e.g. "5 March" in English.
      String date = new SimpleDateFormat("d MMMM", WidgetEventsStore.locale(context)).format(new Date());
      views.setTextViewText(R.id.widget_title, en ? "Calendar" : "Календарь");
      views.setTextViewText(R.id.widget_header_date, date);
      views.setTextViewText(R.id.widget_empty, en ? "Your schedule is clear" : "Всё свободно — ближайших событий нет");

      // Список событий через удалённый адаптер.
      Intent svc = new Intent(context, CalendarWidgetService.class);
      // The per-widget URI makes each widget's service intent differ by data, so
      // Intent.filterEquals does not merge two widgets' adapters into one.
      svc.setData(Uri.parse("fastnoteswidget://calendar/" + id));
      views.setRemoteAdapter(R.id.widget_event_list, svc);
      // The empty view is shown whenever the adapter reports zero rows.
      views.setEmptyView(R.id.widget_event_list, R.id.widget_empty);

      // Тап по шапке и по пустому состоянию — открыть календарь.
      views.setOnClickPendingIntent(R.id.widget_header, deepLink(context, "fastnotes://calendar", 1));
      // Request codes 1 and 2 keep these two otherwise identical PendingIntents as separate
      // records.
      views.setOnClickPendingIntent(R.id.widget_empty, deepLink(context, "fastnotes://calendar", 2));

      // Шаблон клика для строк списка: тап по событию открывает календарь.
      Intent template = new Intent(context, MainActivity.class);
      template.setAction(Intent.ACTION_VIEW);
      // The template must be FLAG_MUTABLE so each row's fill-in intent can add its data; request
      // code 3 keeps it apart from the header links.
      views.setPendingIntentTemplate(
        R.id.widget_event_list,
        PendingIntent.getActivity(
          context,
          3,
          template,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        )
      );

      mgr.updateAppWidget(id, views);
      // Makes the service factory run onDataSetChanged, which reloads the events.
      mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_event_list);
    }
  }

  /**
   * Returns an ACTION_VIEW PendingIntent for MainActivity with url as data; NEW_TASK is needed
   * because the launch comes from outside an activity, and callers pass distinct request codes (1,
   * 2, 10) so links do not overwrite each other.
   */
  static PendingIntent deepLink(Context context, String url, int requestCode) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }
}
