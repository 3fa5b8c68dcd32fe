/*
 * Stand-in for AndroidEventBus (org.simple.eventbus): the @Subscriber annotation. A method carrying it,
 * with exactly one parameter, receives the events posted on EventBus under the same tag whose type fits
 * the parameter. Delivery is always on the main thread.
 */
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
	/** The tag the method listens to; EventBus.post(event, tag) reaches only methods with this tag. */
	String tag();
}
