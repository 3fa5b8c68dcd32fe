/*
 * Public-field holder for one progress stage's display data. Each constructor fills a different
 * subset of fields and leaves the rest null, or false for isWeb, so readers must null-check
 * according to the layout they use.
 */
package cn.solrafen.application.domain;

public class UIDecorateProgressEntity {
	/**标题*/
	public String title;
	/**右边文字*/
	public String rightText;
	/**中间的标题*/
	public String ovalText1;
	/**中间的标题*/
	public String ovalText2;
	/**中间的标题*/
	public String ovalText3;
	/**括号里的文字*/
	public String bracketContent;
	/***一下可能为有格式的文字*/
	public String content1;
	/***一下可能为有格式的文字*/
	public String content2;
    /**是否是网址*/
    public boolean isWeb;
    /**阶段竖向数据*/
    public String[] arrs1;
    /**阶段竖向数据*/
    public String[] arrs2;
    /**阶段竖向数据*/
    public String[] arrs3;

	/**
	 * Sets bracketContent, content1, content2, isWeb and arrs1; ovalText2, ovalText3, rightText,
	 * arrs2 and arrs3 stay null.
	 */
	public UIDecorateProgressEntity(String title, String bracketContent, String ovalText1, String content1,
                                    String content2, String[] arrs1,boolean isWeb) {
		this.title = title;
		this.bracketContent = bracketContent;
		this.ovalText1 = ovalText1;
		this.content1 = content1;
		this.content2 = content2;
		this.arrs1 = arrs1;
        this.isWeb = isWeb;
	}

    /**
     * Same as the constructor above, except that arrs1 also stays null.
     */
    public UIDecorateProgressEntity(String title, String bracketContent, String ovalText1, String content1,
                                    String content2, boolean isWeb) {
        this.title = title;
        this.bracketContent = bracketContent;
        this.ovalText1 = ovalText1;
        this.content1 = content1;
        this.content2 = content2;
        this.isWeb = isWeb;
    }



    /**
     * isWeb stays false, and bracketContent, content1, content2, ovalText3 and arrs3 stay null.
     */
    public UIDecorateProgressEntity(String title, String ovalText1, String ovalText2, String rightText, String[] arrs1,String[] arrs2){
		this.title = title;
		this.ovalText1 = ovalText1;
        this.ovalText2 = ovalText2;
		this.rightText = rightText;
		this.arrs1 = arrs1;
		this.arrs2 = arrs2;
	}

	/**
	 * Sets only title, ovalText1, rightText and arrs1; every other field keeps its default.
	 */
	public UIDecorateProgressEntity(String title, String ovalText1, String rightText, String[] arrs1){
		this.title = title;
		this.ovalText1 = ovalText1;
		this.rightText = rightText;
		this.arrs1 = arrs1;
	}

	/**
	 * The only constructor that sets ovalText3 and arrs3; it also fills content2 but not content1
	 * or bracketContent.
	 */
	public UIDecorateProgressEntity(String title, String ovalText1, String ovalText2, String ovalText3, String content2,
                                    String rightText, String[] arrs1, String[] arrs2, String[] arrs3){
		this.title = title;
		this.ovalText1 = ovalText1;
		this.ovalText2 = ovalText2;
		this.ovalText3 = ovalText3;
		this.content2 = content2;
		this.rightText = rightText;
		this.arrs1 = arrs1;
		this.arrs2 = arrs2;
		this.arrs3 = arrs3;
	}

}
