/*
 * Base for screens that list AppUser objects by A-Z letter. initSingle must run before
 * upperCaseLetter, which uses the character parser. upperCaseLetter gives each user a sort letter
 * taken from the first character of the nickname's pinyin.
 */
package cn.solrafen.application.base;

import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.ui.sortlist.CharacterParser;
import cn.solrafen.application.ui.sortlist.PinyinComparator4AppUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 按拼音首字母(A-Z)排序的用户列表界面的基类
 */
public abstract class SortListBaseActivity extends BaseActivity {

	/** 汉字转换成拼音的类 */
	protected CharacterParser characterParser;
	/** 根据拼音来排列ListView里面的数据类 */
	protected PinyinComparator4AppUser pinyinComparator;

	/**
	 * 创建拼音转换与排序工具; 子类在 initView 中先调用
	 */
	protected void initSingle() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator4AppUser();
	}

	/**
	 * 为User实体类的提供排序字段，例如sortLetters字段
	 * (按昵称的拼音首字母, 非字母为 "#"; AppUser 对象原地修改, 返回新的列表)
	 */
	protected List<AppUser> upperCaseLetter(List<AppUser> date) {
		List<AppUser> sortList = new ArrayList<AppUser>();

		for (int i = 0; i < date.size(); i++) {
			AppUser appUser = date.get(i);

			//汉字转换成拼音
			String pinyin = characterParser.getSelling(appUser.getNickname());
			// Pinyin "zhang" gives "Z". An empty pinyin gives "", and a digit such as "3" fails
			// the regex, so both become "#".
			String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				appUser.setSortLetters(sortString.toUpperCase());
			} else {
				appUser.setSortLetters("#");
			}

			// The same objects go into a new list in input order. No sorting is done here;
			// pinyinComparator is left for the caller.
			sortList.add(appUser);
		}
		return sortList;
	}
}
