package cn.solrafen.application.ui.sortlist;

/**
 * A name with the letter it is sorted and grouped under ("A".."Z" or "#").
 */
public class SortModel {

	private String name; // 显示的数据
	private String sortLetters; // 显示数据拼音的首字母

	public void setName(String name) {
		this.name = name;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
