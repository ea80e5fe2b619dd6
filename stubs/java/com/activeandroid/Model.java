/*
 * Replacement for ActiveAndroid's Model: a row of the table its subclass names with @Table, holding the subclass's
 * @Column fields, saved (inserted or replaced under its row id) and deleted in SQLite.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
	/** Row id; transient so that Gson leaves it out of the model's JSON. */
	transient Long mId;

	public Long getId() {
		return mId;
	}

	public Long save() {
		ContentValues values = ActiveAndroid.values(this);
		if (mId != null) {
			values.put(ActiveAndroid.ID, mId);
		}
		mId = ActiveAndroid.database(getClass()).insertWithOnConflict(ActiveAndroid.table(getClass()), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		return mId;
	}

	public void delete() {
		ActiveAndroid.database(getClass()).delete(ActiveAndroid.table(getClass()), ActiveAndroid.ID + " = ?",
				new String[] { String.valueOf(mId) });
	}
}
