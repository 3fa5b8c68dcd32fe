/*
 * Stand-in for xUtils 2's @OnClick: marks a public void m(View) method that ViewUtils.inject binds as the
 * click listener of every view id in value().
 */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
	/** Resource ids of the views whose clicks call the method. */
	int[] value();
}
