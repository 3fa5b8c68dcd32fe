/*
 * Holds one app user's profile, social flags and display helpers, and converts to and from the
 * chat layer's UserInfos record. Only _id, uid, username, nickname, avatar, gender and type lack
 * the xUtils @Transient mark, so only those seven map to database columns. The other fields live
 * in memory or travel through Java serialization, which the annotation does not affect because it
 * is not the transient keyword. The two static converters copy only uid, a name and the avatar, so
 * flags and counts set on one side are lost in a round trip. The two type-to-label helpers turn a
 * numeric role code into a Chinese label, each using a different code table.
 */
package cn.solrafen.application.domain;

import cn.solrafen.application.rongim.database.UserInfos;

import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 类名：用户类
 *
 */
public class AppUser implements Serializable {

    // 序列化id
    @Transient
    private static final long serialVersionUID = -1352183345221535965L;
    /**
     * Persisted _id value, kept separate from uid; no constructor or converter here sets it, so it
     * stays 0 until set_id is called.
     */
    private int _id;
    /** 用户uid */
    private long uid;
    /** 进行中的房子个数 */
    @Transient
    private int progressHouseCount;
    /** 登录用户令牌 */
    @Transient
    private String token;
    /** 用户当前选中房子编辑状态 */
    @Transient
    private int hasEdit;
    /** 用户拥有的房子个数 */
    @Transient
    private int houseCount;
    /** 用户拥有的作品个数 */
    @Transient
    private int worksCount;
    /** 用户名 */
    private String username;
    /** 用户昵称 */
    private String nickname;
    /** 用户头像地址 */
    private String avatar;
    /** 是否装修过 */
    @Transient
    private int isdecorate;
    /** 性别 */
    private int gender = 0;
    /** 用户区域 */
    @Transient
    private String appArea;
    /** 个性签名 */
    @Transient
    private String signNote;
    /** 手机号码 */
    @Transient
    private String mobile;
    /** 用户类型：0未选择,1设计师,2监理 */
    private int type;
    /** 用户状态 */
    @Transient
    private int state;
    /** 申请id */
    @Transient
    private long applyId;
    /** 当前用户所在房子id */
    @Transient
    private int houseId;
    /** 融云token */
    @Transient
    private String rongToken;
    /** 是否添加为好友 */
    @Transient
    private int isFriend;
    /**
     * Public with no getter or setter, unlike the other fields; only the three-argument
     * constructor sets it, so other instances carry 0.
     */
    @Transient
    public int drawableResource;
    // 权限认证
    @Transient
    private int isHousePowered;
    @Transient
    private int isProgressPowered;
    /**是否关注*/
    @Transient
    private int isFans;
    /**对好友是否置顶*/
    @Transient
    private int isTop;
    /**好友是否免打扰*/
    @Transient
    private int isQuiet;

    //判断是不是未接受的好友
    @Transient
    private boolean isApplyFriend;

    /**
     * Sort key for grouped lists; only the two-argument constructor and setSortLetters fill it,
     * and it is not persisted.
     */
    @Transient
    private String sortLetters; // 显示数据拼音的首字母
    /**
     * Explicit no-argument constructor, needed because declaring the other constructors removes
     * the default one, and RongIMUserInfos2AppUser builds its result with it.
     */
    public AppUser(){

    }
    public AppUser(String nickname, String sortLetters) {
        super();
        this.nickname = nickname;
        this.sortLetters = sortLetters;
    }

    /**
     * Sets uid, nickname and drawableResource only; username, avatar and sortLetters stay null.
     */
    public AppUser(long uid, String nickname,int drawableResource){
        this.uid = uid;
        this.nickname = nickname;
        this.drawableResource = drawableResource;
    }

    /**
     * Copies three fields: id into uid, the chat username into nickname rather than username, and
     * portrait into avatar. Every other field keeps its default. A null argument throws
     * NullPointerException on the first getter call.
     */
    public static AppUser RongIMUserInfos2AppUser(UserInfos userInfos) {
        AppUser user = new AppUser();
        user.setUid(userInfos.getId());
        user.setNickname(userInfos.getUsername());
        user.setAvatar(userInfos.getPortrait());
        return user;
    }

    public static UserInfos AppUser2RongIMUserInfos(AppUser user) {
        UserInfos userInfos = new UserInfos();
        // Appending an empty string turns the long uid into its decimal text, e.g. 10086 becomes
        // "10086", so parsing userid back gives the same number.
        userInfos.setUserid(user.getUid() + "");
        // nickname goes into the username slot, mirroring RongIMUserInfos2AppUser, so the display
        // name survives a round trip while AppUser.username is never sent.
        userInfos.setUsername(user.getNickname());
        userInfos.setPortrait(user.getAvatar());
        // Status is always the fixed text "0" whatever the user's state; the state field is not
        // read.
        userInfos.setStatus("0");
        return userInfos;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getProgressHouseCount() {
        return progressHouseCount;
    }

    public void setProgressHouseCount(int progressHouseCount) {
        this.progressHouseCount = progressHouseCount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getHasEdit() {
        return hasEdit;
    }

    public void setHasEdit(int hasEdit) {
        this.hasEdit = hasEdit;
    }

    public int getHouseCount() {
        return houseCount;
    }

    public void setHouseCount(int houseCount) {
        this.houseCount = houseCount;
    }

    public int getWorksCount() {
        return worksCount;
    }

    public void setWorksCount(int worksCount) {
        this.worksCount = worksCount;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getIsdecorate() {
        return isdecorate;
    }

    public void setIsdecorate(int isdecorate) {
        this.isdecorate = isdecorate;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAppArea() {
        return appArea;
    }

    public void setAppArea(String appArea) {
        this.appArea = appArea;
    }

    public String getSignNote() {
        return signNote;
    }

    public void setSignNote(String signNote) {
        this.signNote = signNote;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getApplyId() {
        return applyId;
    }

    public void setApplyId(long applyId) {
        this.applyId = applyId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getHouseId() {
        return houseId;
    }

    public void setHouseId(int houseId) {
        this.houseId = houseId;
    }

    public String getRongToken() {
        return rongToken;
    }

    public void setRongToken(String rongToken) {
        this.rongToken = rongToken;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public int getIsHousePowered() {
        return isHousePowered;
    }

    public void setIsHousePowered(int isHousePowered) {
        this.isHousePowered = isHousePowered;
    }

    public int getIsProgressPowered() {
        return isProgressPowered;
    }

    public void setIsProgressPowered(int isProgressPowered) {
        this.isProgressPowered = isProgressPowered;
    }

    public int getIsFans() {
        return isFans;
    }

    public void setIsFans(int isFans) {
        this.isFans = isFans;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
    public String getSortLetters() {
        return sortLetters;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getIsQuiet() {
        return isQuiet;
    }

    public void setIsQuiet(int isQuiet) {
        this.isQuiet = isQuiet;
    }
    /**
     * The getter and setter follow the boolean is/set naming, so bean-style tools see a property
     * named applyFriend, not isApplyFriend.
     */
    public boolean isApplyFriend() {
        return isApplyFriend;
    }

    public void setApplyFriend(boolean applyFriend) {
        isApplyFriend = applyFriend;
    }

    // 0未选择，1设计师，2监理，3工长，4木工，5装修公司，6建材商，7装饰公司，8设计工作室，9专业施工
    @Deprecated
    public static String getStringFromType(int type) {
        // Starts empty, so any code without a case, such as 10 or -1, returns "" instead of null
        // and callers can print the result without a null check.
        String result = "";
        // Example: type 3 gives "工长" here but "施工图" from getStringFromType2, because the two
        // tables disagree for codes 0 and 2 to 5.
        switch (type) {
            case 0:
                result = "未选择";
                break;
            case 1:
                result = "设计师";
                break;
            case 2:
                result = "监理";
                break;
            case 3:
                result = "工长";
                break;
            case 4:
                result = "木工";
                break;
            case 5:
                result = "装修公司";
                break;
            case 6:
                result = "建材商";
                break;
            case 7:
                result = "装饰公司";
                break;
            case 8:
                result = "设计工作室";
                break;
            case 9:
                result = "专业施工";
                break;
            case 900:
                result = "系统管理员";
                break;
            case 901:
                result = "普通管理员";
                break;
            case 902:
                result = "装修号";
                break;
            case 903:
                result = "录入资料的人";
                break;
        }
        return result;
    }

    // 0装友，1设计师，2效果图，3施工图，4工长，5监理，6建材商，7装饰公司，8设计工作室，9专业施工，1000自媒体
    public static String getStringFromType2(int type) {
        String result = "";
        // Unlike the deprecated table, this one also knows code 1000. Codes 900 to 903 map to the
        // same labels in both tables, and any other code, e.g. 11, returns "".
        switch (type) {
            case 0:
                result = "装友";
                break;
            case 1:
                result = "设计师";
                break;
            case 2:
                result = "效果图";
                break;
            case 3:
                result = "施工图";
                break;
            case 4:
                result = "工长";
                break;
            case 5:
                result = "监理";
                break;
            case 6:
                result = "建材商";
                break;
            case 7:
                result = "装饰公司";
                break;
            case 8:
                result = "设计工作室";
                break;
            case 9:
                result = "专业施工";
                break;
            case 900:
                result = "系统管理员";
                break;
            case 901:
                result = "普通管理员";
                break;
            case 902:
                result = "装修号";
                break;
            case 903:
                result = "录入资料的人";
                break;
            case 1000:
                result = "自媒体";
                break;
        }
        return result;
    }

    public static final String pinnedString = "a~b~c";
}
