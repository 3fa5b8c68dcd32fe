/*
 * Stand-in for xUtils 2's @NoAutoIncrement: on an int/long id field, DbUtils stores the field's own value as
 * the key instead of letting SQLite assign one.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoAutoIncrement {
}
