/*
 * Stand-in for xUtils 2's ViewUtils: inject(...) sets the handler's @ViewInject fields from findViewById and
 * binds its @OnClick methods as click listeners. The members declared by the handler's class and by its
 * superclasses up to the framework's are scanned; views that are not found are skipped.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.IntFunction;

public class ViewUtils {

	private static final String TAG = "ViewUtils";

	private ViewUtils() {
	}

	/** Injects an activity's views (looked up in its content). */
	public static void inject(Activity activity) {
		inject(activity, activity::findViewById);
	}

	/** Injects the views of handler (fragment, view holder...) looked up under root. */
	public static void inject(Object handler, View root) {
		inject(handler, root::findViewById);
	}

	private static void inject(final Object handler, IntFunction<View> finder) {
		for (Class<?> clazz = handler.getClass(); clazz != null && !clazz.getName().startsWith("android.")
				&& !clazz.getName().startsWith("java."); clazz = clazz.getSuperclass()) {
			inject(handler, clazz, finder);
		}
	}

	private static void inject(final Object handler, Class<?> clazz, IntFunction<View> finder) {
		for (Field field : clazz.getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject == null) {
				continue;
			}
			try {
				View view = finder.apply(viewInject.value());
				if (view != null) {
					field.setAccessible(true);
					field.set(handler, view);
				}
			} catch (Exception e) {
				Log.w(TAG, "cannot inject " + clazz.getName() + "." + field.getName(), e);
			}
		}
		for (final Method method : clazz.getDeclaredMethods()) {
			OnClick onClick = method.getAnnotation(OnClick.class);
			if (onClick == null) {
				continue;
			}
			method.setAccessible(true);
			for (int id : onClick.value()) {
				View view = finder.apply(id);
				if (view == null) {
					continue;
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							method.invoke(handler, v);
						} catch (InvocationTargetException e) {
							Throwable cause = e.getCause();
							if (cause instanceof RuntimeException) {
								throw (RuntimeException) cause;
							}
							if (cause instanceof Error) {
								throw (Error) cause;
							}
							throw new RuntimeException(cause);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		}
	}
}
