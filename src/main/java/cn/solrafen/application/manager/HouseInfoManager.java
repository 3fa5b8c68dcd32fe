/*
 * Static sources of option lists for house preferences: six decoration styles, twenty-two style
 * feel words and six household labels. Each entry is wrapped in a KeyAndValue, in a fixed display
 * order.
 */
package cn.solrafen.application.manager;

import cn.solrafen.application.domain.KeyAndValue;

import java.util.ArrayList;
import java.util.List;

public class HouseInfoManager {

    /**
     * Each call builds a fresh ArrayList, so a caller may sort or edit its copy without affecting
     * later calls; positions follow the order added, from 现代 at index 0 to 东南亚 at index 5.
     */
    public static List<KeyAndValue> getStyleList(){
        List<KeyAndValue> list = new ArrayList();
        list.add(new KeyAndValue("现代"));
        list.add(new KeyAndValue("欧式"));
        list.add(new KeyAndValue("美式"));
        list.add(new KeyAndValue("中式"));
        list.add(new KeyAndValue("地中海"));
        list.add(new KeyAndValue("东南亚"));
        return list;
    }

    /**
     * Twenty-two entries, from 时尚 at index 0 to 包容 at index 21.
     */
    public static List<KeyAndValue> getStylefuList(){
        List<KeyAndValue> list = new ArrayList();
        list.add(new KeyAndValue("时尚"));
        list.add(new KeyAndValue("艺术"));
        list.add(new KeyAndValue( "雅致"));
        list.add(new KeyAndValue("稳重"));
        list.add(new KeyAndValue( "大气"));
        list.add(new KeyAndValue( "颜色"));
        list.add(new KeyAndValue("档次"));
        list.add(new KeyAndValue("奢华"));
        list.add(new KeyAndValue("低调"));
        list.add(new KeyAndValue("怀旧"));
        list.add(new KeyAndValue("主题"));
        list.add(new KeyAndValue( "民族风"));
        list.add(new KeyAndValue( "田园"));
        list.add(new KeyAndValue("小清新"));
        list.add(new KeyAndValue("酷"));
        list.add(new KeyAndValue( "科技感"));
        list.add(new KeyAndValue( "浪漫"));
        list.add(new KeyAndValue("简洁"));
        list.add(new KeyAndValue("工业感"));
        list.add(new KeyAndValue("传统"));
        list.add(new KeyAndValue("自然"));
        list.add(new KeyAndValue("包容"));
        return list;
    }

    /**
     * Six entries, from 单身情歌 at index 0 to 来问我吧 at index 5.
     */
    public static List<KeyAndValue> getPeopleList(){
        List<KeyAndValue> list = new ArrayList();
        list.add(new KeyAndValue("单身情歌"));
        list.add(new KeyAndValue( "我情你愿"));
        list.add(new KeyAndValue("有个王子"));
        list.add(new KeyAndValue("有个公主"));
        list.add(new KeyAndValue("一儿一女"));
        list.add(new KeyAndValue("来问我吧"));
        return list;
    }

}
