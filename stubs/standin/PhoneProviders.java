/*
 * Stand-in for the phone's own content providers that Robolectric lacks: SMS ("sms"), MMS ("mms",
 * with its addr and part tables), contacts ("com.android.contacts": phone_lookup and data/phones)
 * and the call log ("call_log"). One in-memory SQLite database per authority; inserts and deletes
 * notify observers of the URI as the real providers do. install() registers it under each authority.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

public final class PhoneProviders extends ContentProvider {
    public static final String[] AUTHORITIES = {"sms", "mms", "com.android.contacts", "call_log"};

    public SQLiteDatabase db;

    public static void install() {
        for (String authority : AUTHORITIES) Robolectric.buildContentProvider(PhoneProviders.class).create(authority);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, date INTEGER, msg_box INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER)");
        return true;
    }

    public static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.contains("addr")) return "addr";
        if (path.contains("part")) return "part";
        switch (uri.getAuthority()) {
            case "sms": return "sms";
            case "mms": return "mms";
            case "call_log": return "calls";
            default: return "contacts";
        }
    }

    /** The rows a URI names: an MMS's addresses, or the contacts a phone lookup finds. */
    public static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String rows = null;
        if (path.contains("addr")) rows = "msg_id=" + Long.parseLong(path.get(0));
        if (path.contains("phone_lookup")) rows = "data1=" + android.database.DatabaseUtils.sqlEscapeString(path.get(1));
        if (rows == null) return selection;
        return selection == null ? rows : "(" + selection + ") AND " + rows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (path.contains("addr")) values.put("msg_id", Long.parseLong(path.get(0)));
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri), where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
