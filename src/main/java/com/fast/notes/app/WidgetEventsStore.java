/*
 * Keeps a cached JSON list of calendar events in the shared preferences named by
 * WidgetBridgePlugin.PREFS and turns it into display data for a home-screen widget.
 * refreshFromNetwork downloads the feed and overwrites the cached body only when it parses and
 * holds an "events" array. loadUpcoming later reads that same string, parses timestamps and drops
 * finished events. dayLabel, timeLabel and categoryColor then format each Event, with wording
 * chosen by a saved language setting or the device locale.
 */
package com.fast.notes.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetEventsStore {
    private static final String[] CATEGORY_COLORS =
        {"#398ad6", "#d59800", "#4fa866", "#e06065", "#9978cf", "#00afaf"};

    /**
     * Immutable row built only by loadUpcoming; color is the raw feed value and still needs
     * categoryColor to land in the palette.
     */
    static final class Event {
        final String id;
        final String title;
        final Date startAt;
        final Date endAt;
        final boolean allDay;
        final String color;

        Event(String id, String title, Date startAt, Date endAt, boolean allDay, String color) {
            this.id = id;
            this.title = title;
            this.startAt = startAt;
            this.endAt = endAt;
            this.allDay = allDay;
            this.color = color;
        }
    }

    private WidgetEventsStore() {}

    /**
     * A saved "en" or "ru" wins; a missing or other saved value falls back to the device language,
     * so a device set to German gets the Russian wording.
     */
    static boolean isEnglish(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(WidgetBridgePlugin.LANGUAGE_KEY, null);
        if ("en".equals(saved)) return true;
        if ("ru".equals(saved)) return false;
        return Locale.getDefault().getLanguage().equals("en");
    }

    static Locale locale(Context context) {
        return isEnglish(context) ? Locale.US : new Locale("ru", "RU");
    }

    // Подтягивание списка событий с сервера. Токен лежит во fragment ссылки;
    // fragment отрезается от адреса запроса, а токен подставляется в Authorization.
    static void refreshFromNetwork(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
        String feedUrl = prefs.getString(WidgetBridgePlugin.FEED_URL_KEY, null);
        // Without a stored https feed the method returns early and the cached events stay as they
        // are.
        if (feedUrl == null || !feedUrl.startsWith("https://")) return;

        HttpURLConnection connection = null;
        try {
            URI uri = new URI(feedUrl);
            String token = uri.getRawFragment();
            if (token == null || token.isEmpty()) return;
            URI withoutFragment = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery(), null);

            connection = (HttpURLConnection) new URL(withoutFragment.toString()).openConnection();
            // The raw fragment is still percent-encoded; it is decoded before use, so "%2B" in the
            // link becomes "+" in the token. A literal "+" stays a "+", not a form-encoded space.
            connection.setRequestProperty("Authorization", "Bearer " + URLDecoder.decode(token.replace("+", "%2B"), "UTF-8"));
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            // Any status other than 200, redirects included, ends the refresh with the cache
            // untouched.
            if (connection.getResponseCode() != 200) return;

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            reader.close();

            JSONObject json = new JSONObject(body.toString());
            // The exact text is stored only once it is known to be an object with an "events"
            // array, so loadUpcoming always meets that shape or its own checks.
            if (json.optJSONArray("events") == null) return;

            prefs.edit().putString(WidgetBridgePlugin.EVENTS_KEY, body.toString()).apply();
        } catch (Exception ignored) {
            // Сеть недоступна или ответ испорчен — остаёмся на том, что уже сохранено.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static Date parseIso(String value) {
        // The millisecond pattern is tried first, then the plain one; both need a literal Z, so a
        // value with a numeric offset yields null and loadUpcoming skips that event.
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String format : formats) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                return formatter.parse(value);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    static List<Event> loadUpcoming(Context context) {
        List<Event> events = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(WidgetBridgePlugin.EVENTS_KEY, null);
        // With nothing cached yet the widget gets an empty list.
        if (raw == null) return events;

        Date now = new Date();
        try {
            JSONObject json = new JSONObject(raw);
            JSONArray array = json.optJSONArray("events");
            if (array == null) return events;
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                Date startAt = parseIso(item.optString("startAt"));
                Date endAt = parseIso(item.optString("endAt"));
                if (startAt == null || endAt == null) continue;
                boolean allDay = item.optBoolean("allDay", false);
                // An all-day event that started today is kept even after its end has passed; every
                // other event is dropped once its end is before now.
                boolean showsToday = allDay && isSameDay(startAt, now);
                if (endAt.before(now) && !showsToday) continue;
                // isNull is true for a missing key or JSON null, which optString would otherwise
                // turn into the text "null"; both become "#1677ff", which categoryColor maps to
                // the first palette entry.
                String color = item.isNull("color") ? "#1677ff" : item.optString("color", "#1677ff");
                events.add(new Event(item.optString("id"), item.optString("title"), startAt, endAt, allDay, color));
            }
        } catch (Exception ignored) {
        }

        return events;
    }

    /**
     * Both dates are compared in the device's default time zone, although parseIso read them as
     * UTC, so day boundaries follow local time.
     */
    static boolean isSameDay(Date first, Date second) {
        Calendar firstCal = Calendar.getInstance();
        Calendar secondCal = Calendar.getInstance();
        firstCal.setTime(first);
        secondCal.setTime(second);
        return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)
            && firstCal.get(Calendar.DAY_OF_YEAR) == secondCal.get(Calendar.DAY_OF_YEAR);
    }

    static String dayLabel(Context context, Date date) {
        Date now = new Date();
        boolean eng = isEnglish(context);
        if (isSameDay(date, now)) return eng ? "Today" : "Сегодня";
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(now);
        // Calendar.add rolls over month and year ends, so the last day of a year still finds the
        // next day correctly.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        if (isSameDay(date, tomorrow.getTime())) return eng ? "Tomorrow" : "Завтра";
        // Dates beyond tomorrow get a short weekday, day number and short month name in the chosen
        // language.
        return new SimpleDateFormat("EE, d MMM", locale(context)).format(date);
    }

    static String timeLabel(Context context, Event event) {
        if (event.allDay) return isEnglish(context) ? "All day" : "Весь день";
        // Hours and minutes are shown in local 24-hour form; Locale.US fixes the digits regardless
        // of the device setting.
        return new SimpleDateFormat("HH:mm", Locale.US).format(event.startAt);
    }

    /**
     * Input is trimmed and lower-cased first, so " #F59E0B " becomes "#f59e0b" and maps to the
     * second palette entry; palette values return as they are, and anything unmatched falls back
     * to the first entry.
     */
    public static String categoryColor(String color) {
        if (color == null) return CATEGORY_COLORS[0];
        String normalized = color.trim().toLowerCase();
        for (String candidate : CATEGORY_COLORS) {
            if (candidate.equals(normalized)) return candidate;
        }
        switch (normalized) {
            case "#fa8c16":
            case "#f59e0b":
                return CATEGORY_COLORS[1];
            case "#52c41a":
            case "#16a34a":
                return CATEGORY_COLORS[2];
            case "#f5222d":
            case "#eb2f96":
            case "#ef4444":
                return CATEGORY_COLORS[3];
            case "#722ed1":
            case "#7c3aed":
                return CATEGORY_COLORS[4];
            case "#13c2c2":
                return CATEGORY_COLORS[5];
            default:
                return CATEGORY_COLORS[0];
        }
    }

}
