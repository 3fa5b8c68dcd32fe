package cn.solrafen.application.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 日期工具
 */
public class CommDateUtils {

	/**
	 * 按 pattern 解析日期文本, 返回 Unix 时间戳(秒)
	 *
	 * @param date    如 "2016-3-5"
	 * @param pattern 如 "yyyy-MM-dd"
	 */
	public static long getShortTimeStamp(String date, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.parse(date).getTime() / 1000;
	}
}
