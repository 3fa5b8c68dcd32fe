package cn.solrafen.application.ui.sortlist;

import cn.solrafen.application.domain.PublicNumber;

import java.util.Comparator;

/**
 * 根据拼音首字母排序公众号：A-Z，"#" 排在最后。
 */
public class PinyinComparator4PublicNumber implements Comparator<PublicNumber> {

	@Override
	public int compare(PublicNumber o1, PublicNumber o2) {
		return compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}

	/** Sort letters in A-Z order with "#" after every letter; equal letters compare 0. */
	static int compareLetters(String letters1, String letters2) {
		if (letters1.equals(letters2)) {
			return 0;
		}
		if (letters1.equals("#")) {
			return 1;
		}
		if (letters2.equals("#")) {
			return -1;
		}
		return letters1.compareTo(letters2);
	}
}
