/*
 * Constant key strings for a conversation type and a progress id.
 */
package cn.solrafen.application.app;

public class MyAppCacheMapping {
	public static final String ConversationType="ConversationType";//聊天类型
	public static final String progressID="progressID";
}
