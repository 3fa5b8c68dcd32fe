/*
 * Serializable plain data holder for push content, with public mutable fields and no behavior.
 */
package jpush.domain;

import java.io.Serializable;

/**
 * 推送数据
 */
public class PushItem implements Serializable {
    /**
     * A fixed ID keeps serialized instances readable after recompiling, unless fields change
     * incompatibly.
     */
    private static final long serialVersionUID = -7725512272400973546L;

    //消息类型
    public String msgtype;

    //消息类型二级
    public String type;

    //对应记录的id
    public String detailid;


}
