/* Stand-in for LitePal (org.litepal), written for this project: stores LitePalSupport models in the SQLite file "litepal.db", one table per model class. */
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LitePal {

    private static Context context;
    private static SQLiteDatabase database;

    public static void initialize(Context ctx) {
        // This stub creates each table on first use, unlike the library, which takes the database
        // name and model list from litepal.xml.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        database = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null);
    }

    static synchronized <T> List<T> query(Class<T> modelClass, String where, String[] args, String limit) {
        String table = LitePalSupport.tableOf(modelClass);
        Cursor cursor = getDatabase().query(table, null, where, args, null, null, "id", limit);
        List<T> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
                for (Field f : LitePalSupport.columnsOf(modelClass)) {
                    int i = cursor.getColumnIndex(f.getName().toLowerCase());
                    if (i < 0 || cursor.isNull(i)) continue;
                    Class<?> t = f.getType();
                    if (t == int.class || t == Integer.class) f.set(model, cursor.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(model, cursor.getLong(i));
                    else if (t == short.class || t == Short.class) f.set(model, cursor.getShort(i));
                    else if (t == boolean.class || t == Boolean.class) f.set(model, cursor.getInt(i) != 0);
                    else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(i));
                    else if (t == double.class || t == Double.class) f.set(model, cursor.getDouble(i));
                    else if (t == String.class) f.set(model, cursor.getString(i));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
