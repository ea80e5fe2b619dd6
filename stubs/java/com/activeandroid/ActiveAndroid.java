/*
 * Replacement for ActiveAndroid's setup and storage: one SQLite database file; each model class gets its table,
 * made on first use from its @Table name and @Column fields plus the row id column; rows are written and read
 * through reflection, with values passed as ? parameters. Dates are stored as epoch millis.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ActiveAndroid {
	/**
	 * The row id column is named _id here, where ActiveAndroid's default id column is named Id.
	 */
	static final String ID = "_id";
	private static SQLiteOpenHelper helper;

	private ActiveAndroid() {
	}

	/** Called once by the Application before any model is saved or queried. */
	public static void initialize(Context context) {
		// The file name and version are fixed here, where ActiveAndroid reads them from the
		// manifest's meta-data.
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "models.db", null, 1) {
			// This creates no tables, unlike ActiveAndroid, which builds every model's table here;
			// this stub instead runs its CREATE TABLE IF NOT EXISTS on each database(type) call.
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	static String table(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	static SQLiteDatabase database(Class<?> type) {
		if (helper == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (")
				.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columns(type)) {
			Class<?> t = field.getType();
			sql.append(", ").append(field.getAnnotation(Column.class).name()).append(t == String.class ? " TEXT"
					: t == float.class || t == Float.class || t == double.class || t == Double.class ? " REAL" : " INTEGER");
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql.append(')').toString());
		return db;
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> result = new ArrayList<>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					field.setAccessible(true);
					result.add(field);
				}
			}
		}
		return result;
	}

	static ContentValues values(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(model.getClass())) {
				String key = field.getAnnotation(Column.class).name();
				Object value = field.get(model);
				if (value == null) {
					values.putNull(key);
				} else if (value instanceof Date) {
					values.put(key, ((Date) value).getTime());
				} else if (value instanceof Boolean) {
					values.put(key, (Boolean) value);
				} else if (value instanceof Float || value instanceof Double) {
					values.put(key, ((Number) value).doubleValue());
				} else if (value instanceof Number) {
					values.put(key, ((Number) value).longValue());
				} else {
					values.put(key, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** Loads the rows of type's table matching where (null for all) with its ? args, ordered and limited. */
	@SuppressWarnings("unchecked")
	public static <T extends Model> List<T> query(Class<? extends Model> type, String where, String[] args,
			String orderBy, String limit) {
		List<T> result = new ArrayList<>();
		List<Field> columns = columns(type);
		Cursor cursor = database(type).query(table(type), null, where, args, null, null, orderBy, limit);
		try {
			Constructor<? extends Model> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			// Each row builds a new instance, where ActiveAndroid reuses its cached instance for
			// an id it has already loaded.
			while (cursor.moveToNext()) {
				Model model = constructor.newInstance();
				model.mId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
				for (Field field : columns) {
					int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
					Class<?> t = field.getType();
					Object value;
					if (cursor.isNull(i)) {
						value = null;
					} else if (t == String.class) {
						value = cursor.getString(i);
					} else if (t == Date.class) {
						value = new Date(cursor.getLong(i));
					} else if (t == boolean.class || t == Boolean.class) {
						value = cursor.getLong(i) != 0;
					} else if (t == int.class || t == Integer.class) {
						value = cursor.getInt(i);
					} else if (t == long.class || t == Long.class) {
						value = cursor.getLong(i);
					} else if (t == float.class || t == Float.class) {
						value = cursor.getFloat(i);
					} else {
						value = cursor.getDouble(i);
					}
					if (value != null || !t.isPrimitive()) {
						field.set(model, value);
					}
				}
				result.add((T) model);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return result;
	}
}
