/*
 * Stand-in for android-wheel (kankan.wheel.widget): the listener told when a WheelView's current item
 * changes, by the user or by setCurrentItem.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
