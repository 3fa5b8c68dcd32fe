/*
 * Orders users by their sort letters using the shared compareLetters rule, so user and
 * public-number lists sort alike.
 */
package cn.solrafen.application.ui.sortlist;

import cn.solrafen.application.domain.AppUser;

import java.util.Comparator;

/**
 * 根据拼音首字母排序联系人：A-Z，"#" 排在最后。
 */
public class PinyinComparator4AppUser implements Comparator<AppUser> {

	@Override
	public int compare(AppUser o1, AppUser o2) {
		return PinyinComparator4PublicNumber.compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}
}
