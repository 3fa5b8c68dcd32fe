/*
 * Pairs display text with a clicked flag; the one-argument constructor leaves boo at Java's
 * default of false.
 */
package cn.solrafen.application.domain;

/**
 * 类名：显示的文字和是否点击
 */
public class TxtBoolean {
    /**
     * 显示的文字
     */
    public String txt;
    /**
     * 是否被点击(true已经被点击，false未被点击)
     */
    public boolean boo;

    /**只显示文字，不判断false*/
    public TxtBoolean(String txt) {
        this.txt = txt;
    }

    public TxtBoolean(String txt, boolean boo) {
        this.txt = txt;
        this.boo = boo;
    }
}
