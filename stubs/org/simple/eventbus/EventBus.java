/*
 * Stand-in for AndroidEventBus (org.simple.eventbus): a working tag-based event bus.
 * register(obj) collects the @Subscriber methods (one parameter, any visibility) of obj's class and its
 * superclasses up to the framework classes; post(event, tag) calls every registered method whose tag
 * equals tag and whose parameter type accepts the event (int/boolean/... parameters accept their boxed
 * events). Methods run on the main thread: directly when posted from it, otherwise through a Handler on
 * the main looper. Subscribers are held weakly, so an object that is never unregistered can still be
 * collected.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EventBus {

	private static EventBus sDefault;

	private final List<Subscription> mSubscriptions = new ArrayList<Subscription>();
	private Handler mMainHandler;

	public static synchronized EventBus getDefault() {
		if (sDefault == null) {
			sDefault = new EventBus();
		}
		return sDefault;
	}

	/** Subscribes every @Subscriber method of the object; registering the same object again does nothing. */
	public void register(Object subscriber) {
		if (subscriber == null) {
			return;
		}
		List<Subscription> found = new ArrayList<Subscription>();
		Set<String> overridable = new HashSet<String>();
		for (Class<?> c = subscriber.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Subscriber annotation = m.getAnnotation(Subscriber.class);
				if (annotation == null || m.getParameterTypes().length != 1) {
					continue;
				}
				Class<?> paramType = m.getParameterTypes()[0];
				if (!Modifier.isPrivate(m.getModifiers())) {
					// an overriding method in a subclass already stands for this one
					if (!overridable.add(m.getName() + "(" + paramType.getName() + ")")) {
						continue;
					}
				}
				m.setAccessible(true);
				found.add(new Subscription(subscriber, m, box(paramType), annotation.tag()));
			}
		}
		synchronized (mSubscriptions) {
			removeCollected();
			for (Subscription s : mSubscriptions) {
				if (s.subscriber.get() == subscriber) {
					return;
				}
			}
			mSubscriptions.addAll(found);
		}
	}

	/** Removes every subscription of the object. */
	public void unregister(Object subscriber) {
		synchronized (mSubscriptions) {
			Iterator<Subscription> it = mSubscriptions.iterator();
			while (it.hasNext()) {
				Object target = it.next().subscriber.get();
				if (target == null || target == subscriber) {
					it.remove();
				}
			}
		}
	}

	/** Delivers the event to the subscribers of tag whose parameter type accepts it, on the main thread. */
	public void post(final Object event, String tag) {
		if (event == null) {
			return;
		}
		final List<Subscription> targets = new ArrayList<Subscription>();
		synchronized (mSubscriptions) {
			removeCollected();
			for (Subscription s : mSubscriptions) {
				if (s.tag.equals(tag) && s.eventType.isInstance(event)) {
					targets.add(s);
				}
			}
		}
		if (targets.isEmpty()) {
			return;
		}
		Runnable delivery = new Runnable() {
			@Override
			public void run() {
				for (Subscription s : targets) {
					boolean stillRegistered;
					synchronized (mSubscriptions) {
						stillRegistered = mSubscriptions.contains(s);
					}
					if (stillRegistered) {
						s.deliver(event);
					}
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			delivery.run();
		} else {
			mainHandler().post(delivery);
		}
	}

	private synchronized Handler mainHandler() {
		if (mMainHandler == null) {
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		return mMainHandler;
	}

	private void removeCollected() {
		Iterator<Subscription> it = mSubscriptions.iterator();
		while (it.hasNext()) {
			if (it.next().subscriber.get() == null) {
				it.remove();
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
				|| name.startsWith("androidx.");
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) return Integer.class;
		if (type == boolean.class) return Boolean.class;
		if (type == long.class) return Long.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return type;
	}

	private static final class Subscription {
		final WeakReference<Object> subscriber;
		final Method method;
		final Class<?> eventType;
		final String tag;

		Subscription(Object subscriber, Method method, Class<?> eventType, String tag) {
			this.subscriber = new WeakReference<Object>(subscriber);
			this.method = method;
			this.eventType = eventType;
			this.tag = tag;
		}

		void deliver(Object event) {
			Object target = subscriber.get();
			if (target == null) {
				return;
			}
			try {
				method.invoke(target, event);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			}
		}
	}
}
