/*
 * Stand-in for xUtils 2's WhereBuilder: one "column op ?" condition for DbUtils; the value is always passed
 * to SQLite as a bound argument.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.Date;

public class WhereBuilder {

	private final String columnName;
	private final String op;
	private final Object value;

	private WhereBuilder(String columnName, String op, Object value) {
		this.columnName = columnName;
		this.op = op;
		this.value = value;
	}

	/** Condition columnName op value, e.g. b("targetId", "=", id). */
	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder(columnName, op, value);
	}

	/** The condition with a single "?" placeholder for the value. */
	public String getSql() {
		return "\"" + columnName + "\" " + op + " ?";
	}

	/** The value as the SQLite argument (booleans as 1/0, dates as milliseconds). */
	public String[] getArgs() {
		String arg;
		if (value instanceof Boolean) {
			arg = ((Boolean) value) ? "1" : "0";
		} else if (value instanceof Date) {
			arg = String.valueOf(((Date) value).getTime());
		} else {
			arg = String.valueOf(value);
		}
		return new String[] { arg };
	}
}
