/*
 * Carries one count, the number of grid pictures for a post.
 */
package cn.solrafen.application.domain;

public class TestFriendCircle {
    /**
     * 朋友圈九宫格图片的数量
     */
    public int picNumber;

    public TestFriendCircle(int picNumber) {
        this.picNumber = picNumber;
    }
}
