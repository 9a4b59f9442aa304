// Stands in for the phone's calendar provider (authority com.android.calendar), which Robolectric
// lacks. Rows of calendars, events and reminders live in an in-memory SQLite database, so
// selections with ? arguments are evaluated for real. Register it in a test or the launcher with
//   Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY)
package standin.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class CalendarProviderStandIn extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("calendars", "events", "reminders");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, account_name TEXT,"
                + " account_type TEXT, calendar_displayName TEXT, visible INTEGER, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, sync_events INTEGER, calendar_timezone TEXT,"
                + " ownerAccount TEXT, canOrganizerRespond INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER,"
                + " hasAlarm INTEGER, eventTimezone TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
        // As on a phone, an event's reminders go with it.
        db.execSQL("CREATE TRIGGER events_reminders AFTER DELETE ON events"
                + " BEGIN DELETE FROM reminders WHERE event_id = old._id; END");
        return true;
    }

    /** The table a content://com.android.calendar/<table>[/<id>] URI names. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) throw new IllegalArgumentException("Unknown calendar URI " + uri);
        return table;
    }

    /** The selection, narrowed to the row id when the URI ends with one. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String byId = "_id = " + Long.parseLong(uri.getPathSegments().get(1));
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db.insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(Uri.withAppendedPath(CalendarContract.CONTENT_URI, table), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
