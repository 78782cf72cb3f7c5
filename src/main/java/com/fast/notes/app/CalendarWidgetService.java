/*
 * Supplies the rows of the calendar widget's list. The system gets an EventsFactory from
 * onGetViewFactory; onCreate and onDataSetChanged both call reload, which refreshes the store from
 * the network and keeps at most the first 20 upcoming events in events, the list getCount and
 * getViewAt read. A day header is shown above a row only when its date differs from the previous
 * row's, so one date gets a single header only if the store returns that day's events next to each
 * other.
 */
package com.fast.notes.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Источник данных списка событий виджета «Календарь».
 * Берёт события из {@link WidgetEventsStore} (тот же кэш, что шлёт веб через
 * {@link WidgetBridgePlugin}), показывает заголовок дня над первым событием
 * каждой даты, а тап открывает MainActivity.
 */
public class CalendarWidgetService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // The intent's per-widget URI is not read, so every calendar widget shows the same list.
    return new EventsFactory(getApplicationContext());
  }

  static class EventsFactory implements RemoteViewsFactory {

    private final Context context;
    /**
     * Replaced as a whole on each reload; starts empty, so getCount is 0 before the first load.
     */
    private List<WidgetEventsStore.Event> events = new ArrayList<>();

    EventsFactory(Context context) {
      this.context = context;
    }

    @Override
    public void onCreate() {
      reload();
    }

    @Override
    public void onDataSetChanged() {
      reload();
    }

    @Override
    public void onDestroy() {
      events.clear();
    }

    private void reload() {
      // Обновляем кэш из сети, затем берём ближайшие события (не больше 20).
      WidgetEventsStore.refreshFromNetwork(context);
      List<WidgetEventsStore.Event> upcoming = WidgetEventsStore.loadUpcoming(context);
      // With 35 upcoming events this keeps a copy of the first 20; with 12 it keeps the store's
      // list as returned. Copying the subList stops events from being a view backed by the full
      // list.
      events = upcoming.size() > 20 ? new ArrayList<>(upcoming.subList(0, 20)) : upcoming;
    }

    @Override
    public int getCount() {
      return events.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      WidgetEventsStore.Event event = events.get(position);
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_item);

      // Position 0 always gets a header, and the short-circuit keeps position - 1 from reaching
      // -1; with rows 0 and 1 on the same day, only row 0 shows one.
      boolean showHeader = position == 0 || !WidgetEventsStore.isSameDay(
        events.get(position - 1).startAt,
        event.startAt
      );
      // Visibility is set in both branches so the row does not depend on the layout's default.
      row.setViewVisibility(R.id.item_day_header, showHeader ? View.VISIBLE : View.GONE);
      if (showHeader) {
        row.setTextViewText(R.id.item_day_header, WidgetEventsStore.dayLabel(context, event.startAt));
      }

      row.setTextViewText(R.id.item_title, event.title);
      row.setTextViewText(R.id.item_time, WidgetEventsStore.timeLabel(context, event));
      // Color.parseColor throws IllegalArgumentException unless categoryColor returns a string it
      // accepts, such as "#RRGGBB".
      row.setInt(R.id.item_color_bar, "setBackgroundColor", Color.parseColor(WidgetEventsStore.categoryColor(event.color)));

      // Тап по строке — через шаблон fillInIntent открываем MainActivity.
      Intent fill = new Intent();
      // The template from CalendarWidgetProvider has no data, so this URI becomes the data of the
      // launched ACTION_VIEW intent.
      fill.setData(Uri.parse("fastnotes://calendar"));
      row.setOnClickFillInIntent(R.id.item_root, fill);

      return row;
    }

    @Override
    public RemoteViews getLoadingView() {
      // Null makes the widget host use its default loading view.
      return null;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public long getItemId(int position) {
      // Ids are plain positions, and hasStableIds is false because a reload can change which event
      // sits at a position.
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }
  }
}
