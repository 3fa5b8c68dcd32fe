/*
 * Stand-in for xUtils 2's Selector: which entity table DbUtils.findAll reads, optionally filtered by one
 * WhereBuilder condition.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder whereBuilder;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	/** Selects all rows of the table of entityType. */
	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** Keeps only the rows where columnName op value. */
	public Selector where(String columnName, String op, Object value) {
		this.whereBuilder = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The condition, or null for all rows. */
	public WhereBuilder getWhereBuilder() {
		return whereBuilder;
	}
}
