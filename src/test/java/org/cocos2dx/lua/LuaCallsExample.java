/*
 * Runs one game session from start to finish under Robolectric, with this class playing the Lua
 * side. It first publishes the login check server's URL. It then launches AppActivity, registers a
 * Lua id for each handler name and sets the channel account and channel id in static fields. Next
 * it calls the lua* entry points in the order a game would. Finally it prints what
 * Cocos2dxLuaJavaBridge recorded for each handler and what SFOnlineHelper logged.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.LoginCheckServer;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The program's start: launches AppActivity as Android does, then plays the Lua scripts' part
 * through the lua* entry points and prints what each Lua handler received.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaCallsExample {

    /**
     * Index i is registered as Lua id i + 1, and the printing loop reads the same i + 1, so each
     * name is paired with its own answers; envLogout, for example, is id 11.
     */
    private static final String[] HANDLERS = {"onLuaDoSdkInit", "onLuaDoSdkLogin", "onLuaDoSdkLoginVerify",
            "onLuaDoSdkPay", "onLuaDoSdkSubmitData", "onLuaDoSdkInstall", "onLuaDoSdkExtra", "onLuaDoSdkFlash",
            "onLuaDoSdkLoginBefore", "onLuaDoSdkLoginAfter", "envLogout"};

    @Test
    public void playTheGameScripts() throws Exception {
        System.setProperty("sdk.login.check.url", LoginCheckServer.start());
        // setup() drives create, start and resume, so AppActivity.onCreate has already initialised
        // SdkAdapter before any lua* call below.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        for (int i = 0; i < HANDLERS.length; i++)
            SdkAdapter.luaDoSdkRegLuaFunction(i + 1, HANDLERS[i]);
        // SFOnlineHelper.login signs in whatever account is set here, and the check server
        // compares the query with that signed-in user. Verification therefore passes until logout
        // clears the user.
        SFOnlineHelper.account = new SFOnlineUser("10001", "ch7", "player42", "Hero", "session-token");
        // This channel id selects the extra role-data events. SdkAdapterTest expects this id with
        // isWelcome 0 to add gamestart after enterServer.
        IUtils.channelId = "02458D65120AA96F";

        System.out.println("application name: " + SdkAdapter.luaGetApplicationName());
        System.out.println("package name:     " + SdkAdapter.luaGetPackageName());
        System.out.println("version code:     " + SdkAdapter.luaGetVersionCode());
        System.out.println("version name:     " + SdkAdapter.luaGetVersionName());
        System.out.println("sdk sign, name, language, bin version, sub name: " + SdkAdapter.luaGetSdkSign() + ", "
                + SdkAdapter.luaGetSdkName() + ", " + SdkAdapter.luaGetSdkLangName() + ", "
                + SdkAdapter.luaGetSdkBinVersion() + ", " + SdkAdapter.luaGetSdkSubName());

        // Init comes first because it installs SFOnlineHelper.loginListener. Login and logout call
        // that listener, so without init they would throw a NullPointerException.
        SdkAdapter.luaDoSdkInit("");
        SdkAdapter.luaDoSdkLoginBefore("");
        SdkAdapter.luaDoSdkLogin("");
        SdkAdapter.luaDoSdkLoginVerify("");
        SdkAdapter.luaDoSdkLoginAfter("");
        SdkAdapter.luaDoSdkFlash("");
        SdkAdapter.luaDoSdkExtra("");
        // payType 2 is the type the tests expect to reach SFOnlineHelper.pay, which logs "pay 600
        // 60 gems 1 b3JkZXI=" here. Every field is present because SdkAdapterTest expects an order
        // with a missing field to get no answer.
        SdkAdapter.luaDoSdkPay("{\"platformId\":\"1\",\"userId\":\"ch7_player42\",\"serverId\":\"3\","
                + "\"serverName\":\"S3\",\"serverTime\":\"1765500000\",\"roleId\":\"77\",\"roleName\":\"Hero\","
                + "\"goodsId\":\"g1\",\"goodsPrice\":\"600\",\"goodsName\":\"60 gems\",\"goodsDesc\":\"gems\","
                + "\"productId\":\"p1\",\"orderId\":\"o1\",\"uniqueId\":\"u1\",\"extbase64encode\":\"b3JkZXI=\","
                + "\"payType\":\"2\",\"roleLevel\":\"12\",\"currStone\":\"0\",\"roleVipLevel\":\"1\","
                + "\"factionName\":\"\"}");
        // The set of fields matches the tests' role(). SdkAdapterTest expects a role with a
        // missing field to send no report to the SDK.
        SdkAdapter.luaDoSdkSubmitData("{\"roleId\":\"77\",\"roleName\":\"Hero\",\"roleLevel\":\"12\","
                + "\"roleCTime\":\"1765500000\",\"serverId\":\"3\",\"serverName\":\"S3\",\"subType\":\"enterServer\","
                + "\"isWelcome\":\"1\",\"roleSex\":\"1\",\"fightPower\":\"900\",\"roleVipLevel\":\"1\","
                + "\"factionId\":\"0\",\"factionName\":\"\",\"factionJob\":\"\",\"factionJobName\":\"\","
                + "\"currStone\":\"0\",\"friendIds\":\"\"}");
        SdkAdapter.luaDoSdkInstall("{\"apkPath\":\"/sdcard/update.apk\"}");
        Intent installer = shadowOf(activity).getNextStartedActivity();
        System.out.println("installer intent: " + installer.getAction() + " " + installer.getDataString() + " "
                + installer.getType());
        SdkAdapter.luaDoSdkLogout("");
        // Logout set SFOnlineHelper.signedIn to null, so the check server answers "1" and Lua
        // receives isSuccess "0" with no userid.
        SdkAdapter.luaDoSdkLoginVerify("");

        // Handlers are printed in registration order, and within each handler the strings are
        // printed in the order they arrived.
        for (int i = 0; i < HANDLERS.length; i++)
            for (String value : Cocos2dxLuaJavaBridge.received.get(i + 1))
                System.out.println("Lua " + HANDLERS[i] + " received: '" + value + "'");
        for (String report : SFOnlineHelper.reported)
            System.out.println("SDK was told: " + report);

        // exitAnswer is still null, so SFOnlineHelper.exit calls onNoExiterProvide and the game's
        // own dialog appears. Idling the main looper runs whatever the click queued before
        // isFinishing is read.
        SdkAdapter.luaDoSdkExit("");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("exit dialog confirmed, activity finishing: " + activity.isFinishing());

        SdkAdapter.luaDoSdkClear();
        // Clear is expected to release each registered handler, so every count printed here should
        // be 0.
        System.out.println("handlers retained after clear: " + Cocos2dxLuaJavaBridge.retained);
    }
}
