/*
 * Accepts a phone string only if it has exactly 11 characters and starts with "1".
 */
package cn.solrafen.application.utils;

public class PhoneNumberUtil {
	public static boolean verificationPhone(String phone){
		if(phone.length() != 11 || !phone.startsWith("1")){
			return false;
		}else{ return true;}
	}
}
