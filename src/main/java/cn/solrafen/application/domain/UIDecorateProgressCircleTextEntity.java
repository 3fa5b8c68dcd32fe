/*
 * Pairs a text with an int color, both public and set by its only constructor.
 */
package cn.solrafen.application.domain;

public class UIDecorateProgressCircleTextEntity {

	/**文字*/
	public String text;
	/**文字颜色*/
	public int color;

	public UIDecorateProgressCircleTextEntity(String text, int color) {
		this.text = text;
		this.color = color;
	}
}
