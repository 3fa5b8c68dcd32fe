/*
 * Builds, once at class load, two fixed lists of ChannelItem entries held in public static fields
 * shared by every caller. The first has six entries with ids 1 to 6 and last argument 1, and the
 * second has eleven entries with ids 8 to 18 and last argument 0. In each list the third argument
 * counts up from 1 in insertion order.
 */
package cn.solrafen.application.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名：频道管理
 */

public class ChannelManage {

    public static ChannelManage channelManage;
    /**默认的用户选择频道列表*/
    public static List<ChannelItem> defaultUserChannels = new ArrayList<ChannelItem>();
    /**默认的其他频道列表*/
    public static List<ChannelItem> defaultOtherChannels;
    private boolean userExist = false;

    static {
        defaultUserChannels.add(new ChannelItem(1, "装修前", 1, 1));
        defaultUserChannels.add(new ChannelItem(2, "设计中", 2, 1));
        defaultUserChannels.add(new ChannelItem(3, "施工中", 3, 1));
        defaultUserChannels.add(new ChannelItem(4, "装修后", 4, 1));
        defaultUserChannels.add(new ChannelItem(5, "时间一", 5, 1));
        defaultUserChannels.add(new ChannelItem(6, "时间二", 6, 1));
        defaultOtherChannels = new ArrayList<ChannelItem>();
        defaultOtherChannels.add(new ChannelItem(8, "财经", 1, 0));
        defaultOtherChannels.add(new ChannelItem(9, "汽车", 2, 0));
        defaultOtherChannels.add(new ChannelItem(10, "房产", 3, 0));
        defaultOtherChannels.add(new ChannelItem(11, "社会", 4, 0));
        defaultOtherChannels.add(new ChannelItem(12, "情感", 5, 0));
        defaultOtherChannels.add(new ChannelItem(13, "女人", 6, 0));
        defaultOtherChannels.add(new ChannelItem(14, "旅游", 7, 0));
        defaultOtherChannels.add(new ChannelItem(15, "健康", 8, 0));
        defaultOtherChannels.add(new ChannelItem(16, "美女", 9, 0));
        defaultOtherChannels.add(new ChannelItem(17, "游戏", 10, 0));
        defaultOtherChannels.add(new ChannelItem(18, "数码", 11, 0));

    }

    /**
     * Returns the static list itself, not a copy, so any change a caller makes is seen by every
     * later caller of getChannel.
     */
    public static List<ChannelItem> getChannel() {
        return defaultUserChannels;
    }

}
