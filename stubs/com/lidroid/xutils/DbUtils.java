/*
 * Stand-in for xUtils 2's DbUtils: stores plain Java objects in the app's SQLite database "objects.db",
 * one table per class, named as the class's simple name. The key is the field "_id" or "id" (int/long keys are
 * AUTOINCREMENT and left to SQLite on insert, unless marked @NoAutoIncrement); the other columns are the
 * non-static, non-@Transient fields of simple types (String, primitives and their wrappers, Date, byte[]),
 * superclasses included, named as the fields. Tables are created on the first save; reads of a table that
 * does not exist yet give null and writes to it do nothing. Values always reach SQLite as bound arguments.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {

	/**
	 * The database file is "objects.db" in this stub, whereas xUtils DbUtils.create(context) opens
	 * its default database "xUtils.db", so rows written through one are not read through the
	 * other.
	 */
	private static final String DB_NAME = "objects.db";

	/** One shared instance per database file. */
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<Class<?>, Table>();

	private final SQLiteDatabase database;
	private volatile boolean allowTransaction = false;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/** The shared DbUtils over the default database "objects.db" of the application. */
	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext();
		String path = app.getDatabasePath(DB_NAME).getPath();
		DbUtils dbUtils = INSTANCES.get(path);
		if (dbUtils == null || !dbUtils.database.isOpen()) {
			dbUtils = new DbUtils(app.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
			INSTANCES.put(path, dbUtils);
		}
		return dbUtils;
	}

	/** When true, every write call runs inside one SQLite transaction. Applies to the shared instance. */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	/** Inserts entity as a new row (its id is not written back). */
	public void save(final Object entity) throws DbException {
		final Table table = table(entity.getClass());
		inTransaction(new Work() {
			@Override
			public void run() throws DbException {
				createTableIfNotExist(table);
				insert(table, entity);
			}
		});
	}

	/** Inserts all entities and writes each new id back into its id field. */
	public void saveBindingIdAll(final List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		final Table table = table(entities.get(0).getClass());
		inTransaction(new Work() {
			@Override
			public void run() throws DbException {
				createTableIfNotExist(table);
				for (Object entity : entities) {
					long rowId = insert(table, entity);
					if (table.autoIncrement) {
						table.setId(entity, rowId);
					}
				}
			}
		});
	}

	/** The rows of the selected table (empty list if none match), or null if the table does not exist. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Table table = table(selector.getEntityType());
		if (!tableExists(table)) {
			return null;
		}
		String sql = "SELECT * FROM \"" + table.name + "\"";
		String[] args = null;
		WhereBuilder where = selector.getWhereBuilder();
		if (where != null) {
			sql += " WHERE " + where.getSql();
			args = where.getArgs();
		}
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				result.add((T) table.fromCursor(cursor));
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** Updates the row with entity's id: the named columns, or all columns when none are named. */
	public void update(final Object entity, final String... updateColumnNames) throws DbException {
		final Table table = table(entity.getClass());
		if (!tableExists(table)) {
			return;
		}
		inTransaction(new Work() {
			@Override
			public void run() throws DbException {
				updateRow(table, entity, updateColumnNames);
			}
		});
	}

	/** update(entity, updateColumnNames) for every entity. */
	public void updateAll(final List<?> entities, final String... updateColumnNames) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		final Table table = table(entities.get(0).getClass());
		if (!tableExists(table)) {
			return;
		}
		inTransaction(new Work() {
			@Override
			public void run() throws DbException {
				for (Object entity : entities) {
					updateRow(table, entity, updateColumnNames);
				}
			}
		});
	}

	/** Deletes the row with entity's id. */
	public void delete(Object entity) throws DbException {
		final Table table = table(entity.getClass());
		if (!tableExists(table)) {
			return;
		}
		final Object id = table.getId(entity);
		if (id == null) {
			throw new DbException("id of " + table.type.getName() + " is null");
		}
		inTransaction(new Work() {
			@Override
			public void run() throws DbException {
				try {
					database.delete(table.name, table.idWhere(), new String[] { String.valueOf(id) });
				} catch (SQLException e) {
					throw new DbException(e);
				}
			}
		});
	}

	/** Deletes the rows of entityType's table that match whereBuilder. */
	public void delete(Class<?> entityType, final WhereBuilder whereBuilder) throws DbException {
		final Table table = table(entityType);
		if (!tableExists(table)) {
			return;
		}
		inTransaction(new Work() {
			@Override
			public void run() throws DbException {
				try {
					database.delete(table.name, whereBuilder.getSql(), whereBuilder.getArgs());
				} catch (SQLException e) {
					throw new DbException(e);
				}
			}
		});
	}

	/** Deletes every row of entityType's table. */
	public void deleteAll(Class<?> entityType) throws DbException {
		final Table table = table(entityType);
		if (!tableExists(table)) {
			return;
		}
		inTransaction(new Work() {
			@Override
			public void run() throws DbException {
				try {
					database.delete(table.name, null, null);
				} catch (SQLException e) {
					throw new DbException(e);
				}
			}
		});
	}

	/** Drops entityType's table; the next save creates it again. */
	public void dropTable(Class<?> entityType) throws DbException {
		Table table = table(entityType);
		try {
			database.execSQL("DROP TABLE IF EXISTS \"" + table.name + "\"");
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------

	private interface Work {
		void run() throws DbException;
	}

	private void inTransaction(Work work) throws DbException {
		if (!allowTransaction) {
			work.run();
			return;
		}
		database.beginTransaction();
		try {
			work.run();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private boolean tableExists(Table table) throws DbException {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { table.name });
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void createTableIfNotExist(Table table) throws DbException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (\"")
				.append(table.id.getName()).append("\" ");
		sql.append(table.autoIncrement ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(table.id.getType()) + " PRIMARY KEY");
		for (Field column : table.columns) {
			sql.append(", \"").append(column.getName()).append("\" ").append(sqlType(column.getType()));
		}
		sql.append(")");
		try {
			database.execSQL(sql.toString());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private long insert(Table table, Object entity) throws DbException {
		ContentValues values = table.values(entity, null);
		if (!table.autoIncrement) {
			put(values, table.id.getName(), table.getId(entity));
		}
		try {
			return database.insertOrThrow(table.name, null, values);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private void updateRow(Table table, Object entity, String[] columnNames) throws DbException {
		Object id = table.getId(entity);
		if (id == null) {
			throw new DbException("id of " + table.type.getName() + " is null");
		}
		ContentValues values = table.values(entity, columnNames);
		if (values.size() == 0) {
			return;
		}
		try {
			database.update(table.name, values, table.idWhere(), new String[] { String.valueOf(id) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private static Table table(Class<?> type) throws DbException {
		Table table = TABLES.get(type);
		if (table == null) {
			table = new Table(type);
			TABLES.put(type, table);
		}
		return table;
	}

	/** Mapping of one entity class to its table. */
	private static final class Table {
		final Class<?> type;
		final String name;
		final Field id;
		final boolean autoIncrement;
		final List<Field> columns = new ArrayList<Field>();

		Table(Class<?> type) throws DbException {
			this.type = type;
			// The table takes the simple class name in this stub. Without a @Table annotation,
			// xUtils instead uses the full class name with dots replaced by underscores. As a
			// result, two entity classes with the same simple name in different packages share one
			// table here.
			this.name = type.getSimpleName();
			Field idField = null;
			Field underscoreId = null;
			Set<String> seen = new HashSet<String>();
			// Only field names decide the mapping here: the key is the field named "_id" or "id",
			// and each column takes its field's name. xUtils also reads the @Id and @Column
			// annotations to pick the key and rename columns.
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)
							|| sqlType(field.getType()) == null || !seen.add(field.getName())) {
						continue;
					}
					field.setAccessible(true);
					if ("_id".equals(field.getName())) {
						underscoreId = field;
					} else if ("id".equals(field.getName())) {
						idField = field;
					}
					columns.add(field);
				}
			}
			if (underscoreId != null) {
				idField = underscoreId;
			}
			if (idField == null) {
				throw new DbException(type.getName() + " has no field \"id\" or \"_id\"");
			}
			columns.remove(idField);
			this.id = idField;
			Class<?> idType = idField.getType();
			this.autoIncrement = (idType == int.class || idType == Integer.class || idType == long.class
					|| idType == Long.class) && !idField.isAnnotationPresent(NoAutoIncrement.class);
		}

		String idWhere() {
			return "\"" + id.getName() + "\" = ?";
		}

		Object getId(Object entity) throws DbException {
			try {
				return id.get(entity);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		void setId(Object entity, long rowId) throws DbException {
			try {
				Class<?> t = id.getType();
				if (t == int.class || t == Integer.class) {
					id.set(entity, (int) rowId);
				} else {
					id.set(entity, rowId);
				}
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		/** The values of the named columns (all columns when none are named), without the id. */
		ContentValues values(Object entity, String[] columnNames) throws DbException {
			List<String> only = columnNames == null || columnNames.length == 0 ? null : Arrays.asList(columnNames);
			ContentValues values = new ContentValues();
			try {
				for (Field column : columns) {
					if (only == null || only.contains(column.getName())) {
						put(values, column.getName(), column.get(entity));
					}
				}
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
			return values;
		}

		Object fromCursor(Cursor cursor) throws DbException {
			try {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				Object entity = constructor.newInstance();
				read(cursor, entity, id);
				for (Field column : columns) {
					read(cursor, entity, column);
				}
				return entity;
			} catch (ReflectiveOperationException e) {
				throw new DbException(e);
			}
		}

		private static void read(Cursor cursor, Object entity, Field field) throws IllegalAccessException {
			int index = cursor.getColumnIndex(field.getName());
			if (index < 0 || cursor.isNull(index)) {
				return;
			}
			Class<?> t = field.getType();
			Object value;
			if (t == int.class || t == Integer.class) {
				value = cursor.getInt(index);
			} else if (t == long.class || t == Long.class) {
				value = cursor.getLong(index);
			} else if (t == short.class || t == Short.class) {
				value = cursor.getShort(index);
			} else if (t == byte.class || t == Byte.class) {
				value = (byte) cursor.getInt(index);
			} else if (t == boolean.class || t == Boolean.class) {
				value = cursor.getInt(index) != 0;
			} else if (t == float.class || t == Float.class) {
				value = cursor.getFloat(index);
			} else if (t == double.class || t == Double.class) {
				value = cursor.getDouble(index);
			} else if (t == char.class || t == Character.class) {
				String s = cursor.getString(index);
				if (s.isEmpty()) {
					return;
				}
				value = s.charAt(0);
			} else if (t == Date.class) {
				value = new Date(cursor.getLong(index));
			} else if (t == byte[].class) {
				value = cursor.getBlob(index);
			} else {
				value = cursor.getString(index);
			}
			field.set(entity, value);
		}
	}

	/** The SQLite column type of a field type, or null when the type is not stored. */
	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
				|| t == Boolean.class || t == Date.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == String.class || t == char.class || t == Character.class) {
			return "TEXT";
		}
		if (t == byte[].class) {
			return "BLOB";
		}
		return null;
	}

	private static void put(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Boolean) {
			values.put(column, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(column, ((Date) value).getTime());
		} else if (value instanceof Integer) {
			values.put(column, (Integer) value);
		} else if (value instanceof Long) {
			values.put(column, (Long) value);
		} else if (value instanceof Short) {
			values.put(column, (Short) value);
		} else if (value instanceof Byte) {
			values.put(column, (Byte) value);
		} else if (value instanceof Float) {
			values.put(column, (Float) value);
		} else if (value instanceof Double) {
			values.put(column, (Double) value);
		} else if (value instanceof byte[]) {
			values.put(column, (byte[]) value);
		} else {
			values.put(column, String.valueOf(value));
		}
	}
}
