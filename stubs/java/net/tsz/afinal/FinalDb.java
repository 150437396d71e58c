// Stand-in for the afinal library's FinalDb: a small ORM on SQLite, one table per entity class, one column per field.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * afinal requires each entity to have an id field as primary key; this stub builds keyless tables
 * from the fields alone.
 */
public class FinalDb {
	private static final String TAG = "FinalDb";
	private static final Map<String, FinalDb> dbs = new HashMap<String, FinalDb>();

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private final Context context;
	private final int version;
	private final SQLiteOpenHelper helper;
	private final boolean debug;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(Context context, String dbName, boolean debug, int version, final DbUpdateListener listener) {
		this.context = context;
		this.version = version;
		this.debug = debug;
		helper = new SQLiteOpenHelper(context, dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// With no listener, this stub leaves the old tables in place, whereas afinal drops
				// every table on upgrade.
				if (listener != null) {
					listener.onUpgrade(db, oldVersion, newVersion);
				}
			}
		};
		helper.getWritableDatabase();
	}

	/** One FinalDb per database name (a new one when the application context or the version changed, e.g. between tests). */
	public static synchronized FinalDb create(Context context, String dbName, boolean debug, int version,
			DbUpdateListener listener) {
		Context app = context.getApplicationContext();
		FinalDb db = dbs.get(dbName);
		// afinal keeps and returns the first instance made for a name, whatever context or version
		// later calls pass.
		if (db == null || db.context != app || db.version != version) {
			if (db != null) {
				db.helper.close();
			}
			db = new FinalDb(app, dbName, debug, version, listener);
			dbs.put(dbName, db);
		}
		return db;
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		String sql = "SELECT * FROM " + table(clazz) + " WHERE " + where;
		log(sql);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db(clazz).rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				T item = clazz.getDeclaredConstructor().newInstance();
				for (Field f : columns(clazz)) {
					int i = cursor.getColumnIndex(f.getName());
					if (i != -1 && !cursor.isNull(i)) {
						f.set(item, read(cursor, i, f.getType()));
					}
				}
				list.add(item);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	public void deleteByWhere(Class<?> clazz, String where) {
		String sql = "DELETE FROM " + table(clazz) + " WHERE " + where;
		log(sql);
		db(clazz).execSQL(sql);
	}

	public void save(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(entity.getClass())) {
				Object v = f.get(entity);
				if (v == null) {
					values.putNull(f.getName());
				} else if (v instanceof Boolean) {
					values.put(f.getName(), (Boolean) v ? 1 : 0);
				} else if (v instanceof String) {
					values.put(f.getName(), (String) v);
				} else if (v instanceof Float || v instanceof Double) {
					values.put(f.getName(), ((Number) v).doubleValue());
				} else {
					values.put(f.getName(), ((Number) v).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		log("INSERT INTO " + table(entity.getClass()) + " " + values);
		db(entity.getClass()).insert(table(entity.getClass()), null, values);
	}

	private SQLiteDatabase db(Class<?> clazz) {
		SQLiteDatabase db = helper.getWritableDatabase();
		synchronized (tables) {
			if (tables.add(clazz)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(clazz)).append(" (");
				List<Field> fields = columns(clazz);
				for (int i = 0; i < fields.size(); i++) {
					Field f = fields.get(i);
					sql.append(i > 0 ? ", " : "").append(f.getName()).append(' ').append(sqlType(f.getType()));
				}
				log(sql.append(')').toString());
				db.execSQL(sql.toString());
			}
		}
		return db;
	}

	private static String table(Class<?> clazz) {
		return clazz.getName().replace('.', '_');
	}

	private static List<Field> columns(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic() && sqlType(f.getType()) != null) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class) {
			return c.getString(i);
		} else if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		return c.getDouble(i);
	}

	private void log(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}
}
