/*
 * Stand-in for afinal's FinalDb (an SQLite object mapper), which no registry serves. One table per bean
 * class, named by its simple name, made on first use; columns are the class's declared non-static,
 * non-transient fields of type int/long/String, read and written by
 * reflection; `id` is the INTEGER PRIMARY KEY AUTOINCREMENT. Where-strings are used as the callers give them.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {
    // One database for the process, reopened only when the application changes (as between test runs).
    private static SQLiteDatabase db;
    private static Context openedFor;
    private static final Set<Class<?>> tables = new HashSet<Class<?>>();
    private final Context context;

    private FinalDb(Context context) {
        this.context = context;
    }

    /** Opens nothing yet: the database is opened on first use. */
    public static FinalDb create(Context context) {
        return new FinalDb(context);
    }

    private SQLiteDatabase db(Class<?> c) {
        synchronized (FinalDb.class) {
            Context app = context.getApplicationContext();
            if (app == null)
                app = context;
            if (app != openedFor) {
                if (db != null)
                    db.close();
                db = app.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null);
                openedFor = app;
                tables.clear();
            }
            if (tables.add(c)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + c.getSimpleName()
                        + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field f : fields(c))
                    if (!f.getName().equals("id"))
                        sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
                db.execSQL(sql.append(')').toString());
            }
            return db;
        }
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : c.getDeclaredFields()) {
            Class<?> t = f.getType();
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && (t == int.class || t == long.class
                    || t == String.class)) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static ContentValues values(Object o) {
        ContentValues cv = new ContentValues();
        for (Field f : fields(o.getClass())) {
            String n = f.getName();
            Object v = get(f, o);
            if (n.equals("id"))
                continue;
            if (v instanceof Integer)
                cv.put(n, (Integer) v);
            else if (v instanceof Long)
                cv.put(n, (Long) v);
            else
                cv.put(n, (String) v);
        }
        return cv;
    }

    private static String[] idArg(Object o) {
        for (Field f : fields(o.getClass()))
            if (f.getName().equals("id"))
                return new String[] { String.valueOf(get(f, o)) };
        return new String[] { String.valueOf(o) };
    }

    public void save(Object o) {
        long id = db(o.getClass()).insert(o.getClass().getSimpleName(), null, values(o));
        try {
            // Writes the generated row id back into the bean's int or long id field; afinal's save
            // does not do this, and only its saveBindId does.
            for (Field f : fields(o.getClass()))
                if (f.getName().equals("id"))
                    f.set(o, f.getType() == long.class ? (Object) id : (int) id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void update(Object o) {
        db(o.getClass()).update(o.getClass().getSimpleName(), values(o), "id=?", idArg(o));
    }

    public void update(Object o, String where) {
        db(o.getClass()).update(o.getClass().getSimpleName(), values(o), where, null);
    }

    public void delete(Object o) {
        db(o.getClass()).delete(o.getClass().getSimpleName(), "id=?", idArg(o));
    }

    public void deleteById(Class<?> c, Object id) {
        db(c).delete(c.getSimpleName(), "id=?", new String[] { String.valueOf(id) });
    }

    public void deleteByWhere(Class<?> c, String where) {
        db(c).delete(c.getSimpleName(), where, null);
    }

    public <T> List<T> findAll(Class<T> c) {
        return findAllByWhere(c, null);
    }

    public <T> List<T> findAllByWhere(Class<T> c, String where) {
        List<T> list = new ArrayList<T>();
        // Rows always come back ordered by id here. afinal's findAll and findAllByWhere add no
        // ORDER BY unless they are given an orderBy argument.
        Cursor cur = db(c).query(c.getSimpleName(), null, where, null, null, null, "id");
        try {
            while (cur.moveToNext()) {
                T o = c.newInstance();
                for (Field f : fields(c)) {
                    int i = cur.getColumnIndex(f.getName());
                    Class<?> t = f.getType();
                    if (i < 0 || cur.isNull(i))
                        continue;
                    if (t == String.class)
                        f.set(o, cur.getString(i));
                    else if (t == long.class)
                        f.set(o, cur.getLong(i));
                    else
                        f.set(o, cur.getInt(i));
                }
                list.add(o);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cur.close();
        }
        return list;
    }
}
