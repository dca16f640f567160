/*
 * Base for room users that keeps a fixed user id and an extra string, both set once in the
 * constructor. toString prints only the user id.
 */
package cn.rongcloud.rtc.center;

import cn.rongcloud.rtc.api.RCRTCUser;

public abstract class RCUserImpl implements RCRTCUser {

    private String userId;
    private String extra;

    public RCUserImpl(String userId, String extra) {
        this.userId = userId;
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // The extra value is left out of the text.
        return "RCUser{" +
                "userId='" + userId + '\'' +
                '}';
    }
}
