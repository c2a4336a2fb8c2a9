// Stand-in for the channel SDK's sign-in and billing service, with no UI. login signs in the
// account handed here beforehand; pay always answers unpaid; exit answers with the channel's own
// exit only when exitAnswer is set. What the game reports is kept, in order, in reported.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SFOnlineHelper {

    public static SFOnlineUser account = null;
    public static SFOnlineUser signedIn = null;
    public static Boolean exitAnswer = null;
    public static SFOnlineLoginListener loginListener = null;
    public static final List<String> reported = new ArrayList<String>();

    public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
        loginListener = listener;
    }

    public static void login(Activity activity, Object customParams) {
        if (account == null) {
            loginListener.onLoginFailed("no account", customParams);
        } else {
            signedIn = account;
            loginListener.onLoginSuccess(account, customParams);
        }
    }

    public static void logout(Activity activity, Object customParams) {
        signedIn = null;
        loginListener.onLogout(customParams);
    }

    public static void pay(Context context, int unitPrice, String itemName, int count,
            String callBackInfo, String callBackUrl, SFOnlinePayResultListener listener) {
        reported.add("pay " + unitPrice + " " + itemName + " " + count + " " + callBackInfo);
        listener.onFailed("unpaid");
    }

    public static void exit(Activity activity, SFOnlineExitListener listener) {
        if (exitAnswer == null)
            listener.onNoExiterProvide();
        else
            listener.onSDKExit(exitAnswer);
    }

    public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
            String zoneId, String zoneName) {
        reported.add("setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
    }

    public static void setData(Context context, String key, String value) {
        reported.add("setData " + key + " " + value);
    }
}
