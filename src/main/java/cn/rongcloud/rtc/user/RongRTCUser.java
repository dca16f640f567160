/*
 * Holds the user id and extra value that a participant keeps for its lifetime, with a release hook
 * that subclasses override.
 */
package cn.rongcloud.rtc.user;

@Deprecated
public class RongRTCUser {

    private String userId;
    private String extra;

    public RongRTCUser(String userId, String extra) {
        this.userId = userId;
        this.extra = extra;
    }

    /**
     * 获得extra标签
     * @return extra标签
     */
    public String getExtra() {
        return extra;
    }

    /**
     * 获得用户ID
     * @return 用户ID
     */
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // Only the user id is printed; extra is left out.
        return "RongRTCUser{" +
                "userId='" + userId + '\'' +
                '}';
    }

    /**
     * 释放资源
     */
    protected void release() {

    }
}
