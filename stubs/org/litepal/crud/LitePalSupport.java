/* Stand-in for LitePal's LitePalSupport (org.litepal.crud), written for this project: base of stored models; save() inserts a new row or updates the row it came from. */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LitePalSupport {

    public long baseObjId;

    public static String tableOf(Class<?> modelClass) {
        String table = modelClass.getSimpleName().toLowerCase();
        // CREATE TABLE IF NOT EXISTS never alters a table that already exists, so a field added to
        // a model later gets no column; the library instead upgrades tables when the version in
        // litepal.xml rises.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columnsOf(modelClass)) {
            Class<?> t = f.getType();
            String type = "TEXT";
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                    || t == Short.class || t == boolean.class || t == Boolean.class) type = "INTEGER";
            else if (t == float.class || t == Float.class || t == double.class || t == Double.class) type = "REAL";
            sql.append(", ").append(f.getName().toLowerCase()).append(' ').append(type);
        }
        LitePal.getDatabase().execSQL(sql.append(")").toString());
        return table;
    }

    public static List<Field> columnsOf(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    public boolean save() {
        synchronized (LitePal.class) {
            String table = tableOf(getClass());
            ContentValues values = new ContentValues();
            try {
                for (Field f : columnsOf(getClass())) {
                    Object v = f.get(this);
                    String column = f.getName().toLowerCase();
                    if (v == null) values.putNull(column);
                    else if (v instanceof Boolean) values.put(column, (Boolean) v ? 1 : 0);
                    else if (v instanceof Float || v instanceof Double) values.put(column, ((Number) v).doubleValue());
                    else if (v instanceof Number) values.put(column, ((Number) v).longValue());
                    else values.put(column, v.toString());
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            SQLiteDatabase db = LitePal.getDatabase();
            if (baseObjId > 0) {
                return db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
            }
            baseObjId = db.insert(table, null, values);
            return baseObjId > 0;
        }
    }
}
