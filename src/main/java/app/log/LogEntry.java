/*
 * Holds one row of the "logs" table read from a cursor positioned on it, looking up columns by
 * name.
 */
package app.log;

import android.database.Cursor;

public class LogEntry {
    public String tag;
    public String message;
    public long time;
    public int level;

    public LogEntry(Cursor cursor) {
        tag = cursor.getString(cursor.getColumnIndex("tag"));
        message = cursor.getString(cursor.getColumnIndex("log"));
        time = cursor.getLong(cursor.getColumnIndex("time"));
        level = cursor.getInt(cursor.getColumnIndex("level"));
    }

    /**
     * Formats as "time tag: message" with a newline; the level is left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(time);
        sb.append(" ");
        sb.append(tag).append(": ");
        sb.append(message).append("\n");
        return sb.toString();
    }
}
