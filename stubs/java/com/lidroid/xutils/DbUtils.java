// Stand-in for xUtils 2 (com.lidroid.xutils) DbUtils: keeps entity objects in a local SQLite database
// (android.database.sqlite), one table per class, a column per plain field, the @Id field as primary key.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {

    private static final String TAG = "DbUtils";
    private static final String DB_NAME = "xUtils.db";
    /** One open database per file, shared by every DbUtils. */
    private static final Map<String, SQLiteDatabase> OPEN = new HashMap<>();
    private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<>();

    private final Context context;
    private boolean debug;

    private DbUtils(Context context) {
        this.context = context;
    }

    public static DbUtils create(Context context) {
        Context app = context.getApplicationContext();
        return new DbUtils(app != null ? app : context);
    }

    /** When on, every statement is logged. */
    public void configDebug(boolean debug) {
        this.debug = debug;
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        // A class that has no table yet gives an empty list in this stub, because table() creates
        // the table before the query; xUtils returns null from findAll in that case.
        return query(entityType, null, null, -1);
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        List<T> list = query(entityType, null, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<?> list = query(selector.getEntityType(), selector.getWhereClause(), selector.getWhereArgs(), 1);
        return list.isEmpty() ? null : (T) list.get(0);
    }

    /** Inserts the row, or replaces the stored row with the same id. */
    public void saveOrUpdate(Object entity) throws DbException {
        try {
            SQLiteDatabase db = db();
            save(db, table(db, entity.getClass()), entity);
        } catch (RuntimeException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** saveOrUpdate for each entity, in one transaction; null or empty saves nothing. */
    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (Object entity : entities) {
                    save(db, table(db, entity.getClass()), entity);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        try {
            SQLiteDatabase db = db();
            String sql = "DELETE FROM " + quote(table(db, entityType).name);
            log(sql);
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Class<T> entityType, String where, String[] args, int limit) throws DbException {
        try {
            SQLiteDatabase db = db();
            Table table = table(db, entityType);
            String sql = "SELECT * FROM " + quote(table.name) + (where == null ? "" : " WHERE " + where)
                    + (limit > 0 ? " LIMIT " + limit : "");
            log(sql);
            List<T> result = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    result.add(read(entityType, table, cursor));
                }
            }
            return result;
        } catch (RuntimeException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    private void save(SQLiteDatabase db, Table table, Object entity) throws IllegalAccessException {
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : table.columns) {
            Object value = field.get(entity);
            if (field == table.id && table.autoIncrement && (value == null || ((Number) value).longValue() == 0)) {
                continue; // the database picks the id
            }
            fields.add(field);
            values.add(value);
        }
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(quote(table.name)).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ",").append(quote(fields.get(i).getName()));
            marks.append(i == 0 ? "?" : ",?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        log(sql.toString());
        try (SQLiteStatement statement = db.compileStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                bind(statement, i + 1, values.get(i));
            }
            long rowId = statement.executeInsert();
            if (table.autoIncrement && !fields.contains(table.id)) {
                if (table.id.getType() == int.class || table.id.getType() == Integer.class) {
                    table.id.set(entity, (int) rowId);
                } else {
                    table.id.set(entity, rowId);
                }
            }
        }
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof String) {
            statement.bindString(index, (String) value);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else {
            statement.bindLong(index, ((Number) value).longValue());
        }
    }

    private static <T> T read(Class<T> entityType, Table table, Cursor cursor) throws ReflectiveOperationException {
        Constructor<T> constructor = entityType.getDeclaredConstructor();
        constructor.setAccessible(true);
        T entity = constructor.newInstance();
        for (Field field : table.columns) {
            int i = cursor.getColumnIndex(field.getName());
            if (i < 0 || cursor.isNull(i)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(entity, cursor.getString(i));
            } else if (type == int.class || type == Integer.class) {
                field.set(entity, cursor.getInt(i));
            } else if (type == long.class || type == Long.class) {
                field.set(entity, cursor.getLong(i));
            } else if (type == short.class || type == Short.class) {
                field.set(entity, cursor.getShort(i));
            } else if (type == byte.class || type == Byte.class) {
                field.set(entity, (byte) cursor.getInt(i));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(entity, cursor.getInt(i) != 0);
            } else if (type == float.class || type == Float.class) {
                field.set(entity, cursor.getFloat(i));
            } else {
                field.set(entity, cursor.getDouble(i));
            }
        }
        return entity;
    }

    /** The class's table, created first if missing. */
    private Table table(SQLiteDatabase db, Class<?> entityType) throws DbException {
        Table table = TABLES.get(entityType);
        if (table == null) {
            table = new Table(entityType);
            TABLES.put(entityType, table);
        }
        log(table.createSql);
        db.execSQL(table.createSql);
        return table;
    }

    private SQLiteDatabase db() {
        synchronized (OPEN) {
            String path = context.getDatabasePath(DB_NAME).getPath();
            SQLiteDatabase db = OPEN.get(path);
            if (db == null || !db.isOpen()) {
                db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
                OPEN.put(path, db);
            }
            return db;
        }
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** SQL column type of a field type, or null when the type is not stored. */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        // Fields of any other type, such as java.util.Date, char or byte[], are left out of the
        // table in this stub, while xUtils stores them through its column converters.
        return null;
    }

    /** A class's table: its stored fields (non-static, non-transient, of a plain type) and its key. */
    private static final class Table {
        final String name;
        final List<Field> columns = new ArrayList<>();
        final Field id;
        final boolean autoIncrement;
        final String createSql;

        Table(Class<?> type) throws DbException {
            name = type.getName().replace('.', '_');
            Field idField = null;
            Field namedId = null;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || sqlType(field.getType()) == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    columns.add(field);
                    if (field.isAnnotationPresent(Id.class) && idField == null) {
                        idField = field;
                    } else if (field.getName().equals("id") || field.getName().equals("_id")) {
                        namedId = namedId == null ? field : namedId;
                    }
                }
            }
            // Without @Id, a field named id (or _id) is the key.
            id = idField != null ? idField : namedId;
            if (id == null) {
                throw new DbException("no @Id field in " + type.getName());
            }
            Class<?> idType = id.getType();
            autoIncrement = !id.isAnnotationPresent(NoAutoIncrement.class) && (idType == int.class
                    || idType == Integer.class || idType == long.class || idType == Long.class);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                Field field = columns.get(i);
                sql.append(i == 0 ? "" : ", ").append(quote(field.getName())).append(' ');
                if (field == id && autoIncrement) {
                    sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                } else {
                    sql.append(sqlType(field.getType())).append(field == id ? " PRIMARY KEY NOT NULL" : "");
                }
            }
            createSql = sql.append(')').toString();
        }
    }
}
