package cn.solrafen.application.domain;

/**
 * 通讯录联系人
 */
public class PhoneContact {

    /** 姓名 */
    private String name;
    /** 电话 */
    private String phone;

    public PhoneContact() {
    }

    public PhoneContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
