/*
 * Reads the name and number of every phone row from the contacts provider into PhoneContact
 * objects. A person with two numbers gives two entries.
 */
package cn.solrafen.application.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import cn.solrafen.application.domain.PhoneContact;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取手机通讯录 (需要 READ_CONTACTS 权限)
 */
public class ContactUtils {

	/**
	 * 通讯录中每个号码一条: 姓名 + 号码 (号码保持原样, 可能含空格或 +86)
	 */
	public static List<PhoneContact> getPhoneContacts(Context context) {
		List<PhoneContact> list = new ArrayList<PhoneContact>();
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, null, null, null);
		// A null cursor yields the empty list rather than an exception.
		if (cursor == null) {
			return list;
		}
		try {
			int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			while (cursor.moveToNext()) {
				String number = cursor.getString(numberIndex);
				// Rows with blank numbers are skipped; a missing display name falls back to the
				// number itself.
				if (number == null || number.trim().length() == 0) {
					continue;
				}
				String name = cursor.getString(nameIndex);
				list.add(new PhoneContact(name == null ? number : name, number));
			}
		} finally {
			// Closing in finally releases the cursor even if reading a row throws.
			cursor.close();
		}
		return list;
	}
}
