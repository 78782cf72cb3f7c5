package com.fast.notes.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Провайдер виджета «Запись» — кнопка/иконка быстрого захвата.
 * Тап открывает приложение по fastnotes://record.
 */
public class QuickRecordWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_record);

      boolean en = WidgetEventsStore.isEnglish(context);
      views.setTextViewText(R.id.quick_record_label, en ? "Record" : "Записать");
      views.setContentDescription(R.id.quick_record_icon, en ? "Quick capture" : "Быстрая запись");

      // Request code 10 keeps this PendingIntent apart from the calendar widget's codes 1 to 3.
      views.setOnClickPendingIntent(R.id.quick_record_root, CalendarWidgetProvider.deepLink(context, "fastnotes://record", 10));

      mgr.updateAppWidget(id, views);
    }
  }
}
