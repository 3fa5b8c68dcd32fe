package cn.solrafen.application.setting;

/**
 * 常量
 */
public class Constant {

	/** 头像文件名; 调用方在拍照前改写为 时间戳 + portraitFileFormat */
	public static String portraitFileName = "portrait.jpg";
	/** 头像文件格式 */
	public static String portraitFileFormat = ".jpg";
	/** 裁剪/拍照的缓存文件名; 调用方在前面加上时间戳 */
	public static String cacheFileName = "cache.jpg";

	/** Mob短信 appkey (placeholder, not a real key) */
	public static String SMSAppkey = "SMS_APPKEY_PLACEHOLDER";
	/** Mob短信 服务端验证地址 (placeholder host) */
	public static String SMSVerifyPath = "https://webapi.sms.mob.example/sms/verify";

	/**
	 * 友盟分享/第三方登录 (placeholders, not real keys)
	 */
	public static class UMeng {
		public static String QQ_APP_ID = "QQ_APP_ID_PLACEHOLDER";
		public static String QQ_APP_key = "QQ_APP_KEY_PLACEHOLDER";
		public static String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
		public static String WX_App_Secret = "WX_APP_SECRET_PLACEHOLDER";
	}
}
