/*
 * Replacement for ActiveAndroid's Select: new Select().from(Type.class).where(clause, args).orderBy(order)
 * .execute() / executeSingle() loads the matching rows from SQLite; where clauses are joined with AND and their
 * ? args bound as parameters (dates as epoch millis, booleans as 1/0).
 */
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Select {

	public From from(Class<? extends Model> type) {
		return new From(type);
	}

	public static final class From {
		private final Class<? extends Model> type;
		private final List<String> clauses = new ArrayList<>();
		private final List<String> args = new ArrayList<>();
		private String orderBy;

		From(Class<? extends Model> type) {
			this.type = type;
		}

		public From where(String clause, Object... args) {
			clauses.add("(" + clause + ")");
			for (Object arg : args) {
				this.args.add(arg instanceof Date ? String.valueOf(((Date) arg).getTime())
						: arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
			}
			return this;
		}

		public From orderBy(String orderBy) {
			this.orderBy = orderBy;
			return this;
		}

		public <T extends Model> List<T> execute() {
			return query(null);
		}

		public <T extends Model> T executeSingle() {
			List<T> rows = query("1");
			return rows.isEmpty() ? null : rows.get(0);
		}

		private <T extends Model> List<T> query(String limit) {
			return ActiveAndroid.query(type, clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses),
					args.toArray(new String[0]), orderBy, limit);
		}
	}
}
