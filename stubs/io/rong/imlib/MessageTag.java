// Stand-in for RongCloud IM's io.rong.imlib.MessageTag annotation: names a message type ("object name") and
// says whether it is stored / counted as unread.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
	/** stored in the conversation, not counted as unread */
	int ISPERSISTED = 1;
	/** stored and counted as unread */
	int ISCOUNTED = 2;

	String value();

	int flag() default ISCOUNTED;
}
