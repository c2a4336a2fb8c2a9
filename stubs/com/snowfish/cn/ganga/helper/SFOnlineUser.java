// Stand-in for the channel SDK's signed-in user: a plain value.
package com.snowfish.cn.ganga.helper;

public class SFOnlineUser {

    private final String productCode;
    private final String channelId;
    private final String channelUserId;
    private final String userName;
    private final String token;

    public SFOnlineUser(String productCode, String channelId, String channelUserId, String userName, String token) {
        this.productCode = productCode;
        this.channelId = channelId;
        this.channelUserId = channelUserId;
        this.userName = userName;
        this.token = token;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return channelId + "_" + channelUserId + " (" + userName + ")";
    }
}
