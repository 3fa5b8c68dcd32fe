/*
 * Stand-in for android-wheel (kankan.wheel.widget.adapters.ArrayWheelAdapter): the items of a WheelView,
 * taken from an array and shown as their toString() text.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {

	private final T[] items;

	/** The context is not needed: WheelView draws the texts itself. */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/** Text of the item at index, or null outside the array. */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		return item == null ? "" : item.toString();
	}
}
