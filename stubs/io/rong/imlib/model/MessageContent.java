// Stand-in for RongCloud IM's io.rong.imlib.model.MessageContent: the body of a message. Each subclass carries a
// @MessageTag, encodes itself to JSON bytes (encode) and is rebuilt from them by its (byte[]) constructor; the
// Parcelable form is exactly those bytes, so any subclass can travel in an Intent.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;

import io.rong.imlib.MessageTag;

public abstract class MessageContent implements Parcelable {

	protected MessageContent() {
	}

	/** Decoding constructor: subclasses read their fields from the JSON that encode() wrote. */
	public MessageContent(byte[] data) {
	}

	public abstract byte[] encode();

	/** The object name from the class's @MessageTag (null when the class has none). */
	public String getObjectName() {
		MessageTag tag = getClass().getAnnotation(MessageTag.class);
		return tag == null ? null : tag.value();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(encode());
	}

	/** Rebuilds a content of the given class from its encoded bytes through its (byte[]) constructor. */
	public static <T extends MessageContent> T decode(Class<T> type, byte[] data) {
		try {
			Constructor<T> c = type.getConstructor(byte[].class);
			return c.newInstance((Object) data);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot decode " + type.getName(), e);
		}
	}

	/** A Parcelable.Creator for a subclass: reads the bytes writeToParcel wrote and decodes them. */
	protected static <T extends MessageContent> Creator<T> creator(final Class<T> type) {
		return new Creator<T>() {
			@Override
			public T createFromParcel(Parcel source) {
				return decode(type, source.createByteArray());
			}

			@SuppressWarnings("unchecked")
			@Override
			public T[] newArray(int size) {
				return (T[]) java.lang.reflect.Array.newInstance(type, size);
			}
		};
	}
}
