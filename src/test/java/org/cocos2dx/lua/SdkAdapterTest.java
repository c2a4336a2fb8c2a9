/*
 * Specifies SdkAdapter's behaviour under Robolectric. Each test launches a fresh AppActivity with
 * eleven named handlers registered, calls lua* entry points, and asserts on what
 * Cocos2dxLuaJavaBridge and SFOnlineHelper recorded. Those classes keep their state in static
 * fields, so launch resets them before every test, while the login check server starts once for
 * the whole class. The order and role builders put each field's own name in as its value. That way
 * a value seen in a report shows which field it came from.
 */
package org.cocos2dx.lua;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.LoginCheckServer;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkAdapterTest {

    /**
     * A name's position decides its Lua id: id() is index + 1, so onLuaDoSdkInstall is 1 and
     * onLuaDoSdkLoginAfter is 11. A name that is not in the list gets id 0.
     */
    private static final List<String> NAMES = asList("onLuaDoSdkInstall", "onLuaDoSdkInit", "onLuaDoSdkLogin",
            "envLogout", "onLuaDoSdkLoginVerify", "onLuaDoSdkPay", "onLuaDoSdkSubmitData", "onLuaDoSdkExtra",
            "onLuaDoSdkFlash", "onLuaDoSdkLoginBefore", "onLuaDoSdkLoginAfter");

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @BeforeClass
    public static void startLoginCheckServer() throws Exception {
        System.setProperty("sdk.login.check.url", LoginCheckServer.start());
    }

    @Before
    public void launch() {
        // These static fields outlive each test, so without this reset one test's retain counts,
        // answers, reports, exit answer or channel would leak into the next.
        Cocos2dxLuaJavaBridge.retained.clear();
        Cocos2dxLuaJavaBridge.received.clear();
        SFOnlineHelper.reported.clear();
        // Gives userid ch1_u42 on login and must match what the check server compares.
        SFOnlineHelper.account = new SFOnlineUser("app1", "ch1", "u42", "Hero", "token");
        SFOnlineHelper.exitAnswer = null;
        IUtils.channelId = "2BE115F03999EFA6";
        // setup() runs onCreate, so the adapter is initialised before the handlers are registered.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Each handler starts every test registered once, with a retain count of 1.
        for (String name : NAMES)
            SdkAdapter.luaDoSdkRegLuaFunction(id(name), name);
    }

    private static int id(String name) {
        return NAMES.indexOf(name) + 1;
    }

    private static List<String> received(String name) {
        // getOrDefault returns a fresh empty list for a handler that was never called, so callers
        // can test size or emptiness without a null check.
        return Cocos2dxLuaJavaBridge.received.getOrDefault(id(name), new ArrayList<String>());
    }

    private static JSONObject last(String name) throws Exception {
        List<String> values = received(name);
        // Throws IndexOutOfBoundsException if the handler never answered, and JSONException if the
        // newest answer is not a JSON object, such as an empty string.
        return new JSONObject(values.get(values.size() - 1));
    }

    /** What the SDK stand-in was told, by event: setData by its key, other calls by their name. */
    private static List<String> reportedKeys() {
        List<String> keys = new ArrayList<String>();
        for (String report : SFOnlineHelper.reported)
            keys.add(report.split(" ")[report.startsWith("setData ") ? 1 : 0]);
        return keys;
    }

    /** A JSON object in which each named field holds its own name. */
    private static JSONObject fields(String... names) throws Exception {
        JSONObject json = new JSONObject();
        for (String name : names)
            json.put(name, name);
        return json;
    }

    private static JSONObject order(String payType) throws Exception {
        // goodsPrice is 600 rather than its own name because SFOnlinePayResultListener's pay takes
        // an int unit price, which shows up as 600 in the report.
        return fields("platformId", "userId", "serverId", "serverName", "serverTime", "roleId", "roleName",
                "goodsId", "goodsName", "goodsDesc", "productId", "orderId", "uniqueId", "extbase64encode",
                "roleLevel", "currStone", "roleVipLevel", "factionName")
                .put("goodsPrice", "600").put("payType", payType);
    }

    private static JSONObject role(String subType, String isWelcome) throws Exception {
        // roleLevel is 13 so it can be told apart from the other fields in the setRoleData report.
        // subType and isWelcome choose which events are reported.
        return fields("roleId", "roleName", "roleCTime", "serverId", "serverName", "roleSex", "fightPower",
                "roleVipLevel", "factionId", "factionName", "factionJob", "factionJobName", "currStone", "friendIds")
                .put("roleLevel", "13").put("subType", subType).put("isWelcome", isWelcome);
    }

    /**
     * Clears the report log so assertions see only this batch. Arguments come in pairs, so
     * ("levelUp","0","enterServer","1") submits two roles.
     */
    private void submitRoles(String channelId, String... subTypeAndWelcome) throws Exception {
        IUtils.channelId = channelId;
        SFOnlineHelper.reported.clear();
        for (int i = 0; i < subTypeAndWelcome.length; i += 2)
            SdkAdapter.luaDoSdkSubmitData(role(subTypeAndWelcome[i], subTypeAndWelcome[i + 1]).toString());
    }

    private void pressBack() {
        // Goes through AppActivity.onKeyDown, so Back reaches the adapter the same way a device
        // key press would.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void clickExitDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs work the click posted to the main looper, such as finishing the activity,
        // before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startJoinsTheAdapterAndReadsTheAppFacts() {
        assertEquals("Lua Game", SdkAdapter.luaGetApplicationName());
        assertEquals("org.cocos2dx.lua", SdkAdapter.luaGetPackageName());
        assertEquals("1", SdkAdapter.luaGetVersionCode());
        assertEquals("1.0", SdkAdapter.luaGetVersionName());
        // Destroying runs AppActivity.onDestroy, which notifies the adapter first, and the test
        // passes only if this completes without an exception.
        controller.pause().stop().destroy();
    }

    @Test
    public void handlersAreRetainedOnceAndReleasedOnUnregisterAndClear() throws Exception {
        // Registering an existing name under a new id neither retains that id nor redirects
        // answers. Id 99 stays absent, and extra still answers the original id.
        SdkAdapter.luaDoSdkRegLuaFunction(99, "onLuaDoSdkExtra");
        assertEquals(null, Cocos2dxLuaJavaBridge.retained.get(99));
        SdkAdapter.luaDoSdkExtra("");
        assertEquals(asList(""), received("onLuaDoSdkExtra"));
        assertFalse(Cocos2dxLuaJavaBridge.received.containsKey(99));

        // Called off the UI thread, the answer is posted; Lua unregisters before it runs.
        Thread glThread = new Thread(() -> SdkAdapter.luaDoSdkExtra(""));
        glThread.start();
        glThread.join();
        SdkAdapter.luaDoSdkUnRegLuaFunction("onLuaDoSdkExtra");
        shadowOf(Looper.getMainLooper()).idle();
        // The count drops from 1 to 0. Neither the posted answer nor the direct call that follows
        // adds to received, which keeps only the first empty answer.
        assertEquals(0, (int) Cocos2dxLuaJavaBridge.retained.get(id("onLuaDoSdkExtra")));
        SdkAdapter.luaDoSdkExtra("");
        assertEquals(1, received("onLuaDoSdkExtra").size());

        // After clear, every count is 0 and later calls such as flash answer nobody.
        SdkAdapter.luaDoSdkClear();
        for (String name : NAMES)
            assertEquals(0, (int) Cocos2dxLuaJavaBridge.retained.get(id(name)));
        SdkAdapter.luaDoSdkFlash("");
        assertTrue(received("onLuaDoSdkFlash").isEmpty());
    }

    @Test
    public void sdkFacts() {
        assertEquals("jiujiuliu01", SdkAdapter.luaGetSdkSign());
        assertEquals("306", SdkAdapter.luaGetSdkName());
        assertEquals("zhcn", SdkAdapter.luaGetSdkLangName());
        assertEquals("103", SdkAdapter.luaGetSdkBinVersion());
        assertEquals("10", SdkAdapter.luaGetSdkSubName());
    }

    @Test
    public void installStartsThePackageInstallerEvenWithUnreadableJson() {
        SdkAdapter.luaDoSdkInstall("{\"apkPath\":\"/sdcard/game.apk\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file:///sdcard/game.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(asList(""), received("onLuaDoSdkInstall"));

        SdkAdapter.luaDoSdkInstall("not json");
        // Input that cannot be read still starts the installer, with an empty path, so the data
        // equals Uri.fromFile(new File("")). Lua is answered both times.
        assertEquals(Uri.fromFile(new File("")), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(2, received("onLuaDoSdkInstall").size());
    }

    @Test
    public void sdkInitAnswersAndSetsTheLoginListenerOnce() {
        SdkAdapter.luaDoSdkInit("");
        SFOnlineLoginListener listener = SFOnlineHelper.loginListener;
        SdkAdapter.luaDoSdkInit("");
        assertNotNull(listener);
        // A repeated init keeps the same listener object and answers success again.
        assertSame(listener, SFOnlineHelper.loginListener);
        assertEquals(asList("{\"isSuccess\":\"1\"}", "{\"isSuccess\":\"1\"}"), received("onLuaDoSdkInit"));
    }

    @Test
    public void loginGivesTheChannelUser() throws Exception {
        SdkAdapter.luaDoSdkInit("");
        SdkAdapter.luaDoSdkLogin("");
        JSONObject answer = last("onLuaDoSdkLogin");
        assertEquals("1", answer.getString("isSuccess"));
        // userid joins the channel id and the channel user id with an underscore: ch1 and u42 give
        // ch1_u42.
        assertEquals("ch1_u42", answer.getString("userid"));
        assertEquals("Hero", answer.getString("nickname"));
    }

    @Test
    public void failedLoginShowsTheToastAndTheReason() throws Exception {
        SFOnlineHelper.account = null;
        SdkAdapter.luaDoSdkInit("");
        SdkAdapter.luaDoSdkLogin("");
        assertEquals("账户登陆失败", ShadowToast.getTextOfLatestToast());
        JSONObject answer = last("onLuaDoSdkLogin");
        assertEquals("0", answer.getString("isSuccess"));
        // The failure reason given to onLoginFailed, "no account", ends errmsg after a fixed
        // prefix.
        assertEquals("登录失败：no account", answer.getString("errmsg"));
    }

    @Test
    public void logoutTellsLua() {
        SdkAdapter.luaDoSdkInit("");
        SdkAdapter.luaDoSdkLogout("");
        assertEquals(asList("{\"optionId\":\"1\"}"), received("envLogout"));
    }

    @Test
    public void loginVerifyAsksTheLoginCheckServer() {
        SdkAdapter.luaDoSdkInit("");
        SdkAdapter.luaDoSdkLogin("");
        SdkAdapter.luaDoSdkLoginVerify("");
        SdkAdapter.luaDoSdkLogout("");
        SdkAdapter.luaDoSdkLoginVerify("");
        // The first verification matches the signed-in user. After logout the server answers "1",
        // and the answer carries isSuccess 0 with no userid.
        assertEquals(asList("{\"sdkLoginVerify\":\"1\",\"isSuccess\":\"1\",\"userid\":\"ch1_u42\"}",
                "{\"sdkLoginVerify\":\"1\",\"isSuccess\":\"0\"}"), received("onLuaDoSdkLoginVerify"));
    }

    @Test
    public void payOfTypeTwoGoesToTheSdkAndLuaWaits() throws Exception {
        SdkAdapter.luaDoSdkPay(order("2").toString());
        // The count is 1, and the callback info is the extbase64encode field. SFOnlineHelper.pay
        // then answers onFailed("unpaid"), yet Lua still gets isSuccess 1 with a waiting message.
        assertEquals(asList("pay 600 goodsName 1 extbase64encode"), SFOnlineHelper.reported);
        assertEquals("{\"payType\":\"2\",\"isSuccess\":\"1\",\"errmsg\":\"请您耐心等待\"}",
                last("onLuaDoSdkPay").toString());
    }

    @Test
    public void payOfAnotherTypeIsRefusedAndAMissingFieldGetsNoAnswer() throws Exception {
        SdkAdapter.luaDoSdkPay(order("1").toString());
        assertEquals("0", last("onLuaDoSdkPay").getString("isSuccess"));
        JSONObject missing = order("2");
        missing.remove("factionName");
        SdkAdapter.luaDoSdkPay(missing.toString());
        // Type 1 is refused without reaching the SDK. A missing factionName means no answer at
        // all, so only the first answer is recorded and nothing is reported.
        assertEquals(1, received("onLuaDoSdkPay").size());
        assertTrue(SFOnlineHelper.reported.isEmpty());
    }

    @Test
    public void roleDataReportsLevelUpAndEnterServer() throws Exception {
        submitRoles("2BE115F03999EFA6", "levelUp", "0", "enterServer", "1");
        // levelUp gives setRoleData then levelup. enterServer with isWelcome 1 gives setRoleData,
        // then createrole, then enterServer.
        assertEquals(asList("setRoleData", "levelup", "setRoleData", "createrole", "enterServer"), reportedKeys());
        assertEquals("setRoleData roleId roleName 13 serverId serverName", SFOnlineHelper.reported.get(0));
        // The levelup value is JSON with renamed keys: serverId becomes zoneId, currStone becomes
        // balance, and factionName becomes partyName.
        JSONObject info = new JSONObject(SFOnlineHelper.reported.get(1).substring("setData levelup ".length()));
        assertEquals("serverId", info.getString("zoneId"));
        assertEquals("currStone", info.getString("balance"));
        assertEquals("factionName", info.getString("partyName"));
        assertEquals(asList("", ""), received("onLuaDoSdkSubmitData"));
    }

    @Test
    public void roleDataAddsEachChannelsExtras() throws Exception {
        submitRoles("02458D65120AA96F", "levelUp", "0", "enterServer", "0");
        // With isWelcome 0 there is no createrole, and this channel adds gamestart after
        // enterServer.
        assertEquals(asList("setRoleData", "levelup", "setRoleData", "enterServer", "gamestart"), reportedKeys());
        submitRoles("059306802E28F21C", "levelUp", "0", "enterServer", "1");
        // This channel adds postNewcomerData after levelup, and postActivitionData and
        // postRoleLoginData after enterServer.
        assertEquals(asList("setRoleData", "levelup", "postNewcomerData", "setRoleData", "createrole",
                "enterServer", "postActivitionData", "postRoleLoginData"), reportedKeys());
        submitRoles("D61E8AC0DA70BD83", "levelUp", "0", "enterServer", "1");
        // This channel adds tutorialcompletes after levelup and tutorialstarts after enterServer.
        assertEquals(asList("setRoleData", "levelup", "tutorialcompletes", "setRoleData", "createrole",
                "enterServer", "tutorialstarts"), reportedKeys());
    }

    @Test
    public void roleDataWithoutFactionEventOrFieldStillAnswers() throws Exception {
        IUtils.channelId = "02458D65120AA96F";
        SdkAdapter.luaDoSdkSubmitData(role("enterServer", "0").put("factionId", "0").toString());
        // factionId 0 puts a fixed placeholder into partyName in both the enterServer and
        // gamestart values that follow setRoleData.
        assertTrue(SFOnlineHelper.reported.get(1).contains("\"partyName\":\"无帮派\""));
        assertTrue(SFOnlineHelper.reported.get(2).contains("\"partyName\":\"无帮派\""));

        SFOnlineHelper.reported.clear();
        SdkAdapter.luaDoSdkSubmitData(role("other", "0").toString());
        JSONObject missing = role("levelUp", "0");
        missing.remove("friendIds");
        SdkAdapter.luaDoSdkSubmitData(missing.toString());
        assertTrue(SFOnlineHelper.reported.isEmpty());
        // An unknown subType reports nothing, and neither does a role missing friendIds. All three
        // submissions still answer Lua with an empty string.
        assertEquals(asList("", "", ""), received("onLuaDoSdkSubmitData"));
    }

    @Test
    public void exitAsksWithTheGamesDialogWhenTheChannelHasNoExit() {
        SdkAdapter.luaDoSdkExit("");
        // The neutral button keeps the game running. Back then opens the dialog again, and its
        // positive button finishes the activity.
        clickExitDialog(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());
        pressBack();
        clickExitDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFollowsTheChannelsOwnAnswer() {
        SFOnlineHelper.exitAnswer = false;
        SdkAdapter.luaDoSdkExit("");
        // When the channel gives an answer, no dialog appears: false keeps the game running, and
        // true, reached here through Back, finishes it.
        assertFalse(activity.isFinishing());
        SFOnlineHelper.exitAnswer = true;
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainCallbacksAnswerLua() {
        SdkAdapter.luaDoSdkExtra("");
        SdkAdapter.luaDoSdkFlash("");
        SdkAdapter.luaDoSdkLoginBefore("");
        SdkAdapter.luaDoSdkLoginAfter("");
        assertEquals(asList(""), received("onLuaDoSdkExtra"));
        // Flash is the only one of the four that answers with a success JSON.
        assertEquals(asList("{\"isSuccess\":\"1\"}"), received("onLuaDoSdkFlash"));
        assertEquals(asList(""), received("onLuaDoSdkLoginBefore"));
        assertEquals(asList(""), received("onLuaDoSdkLoginAfter"));
    }

    @Test
    public void md5IsLowercaseHexOfTheUtf8Bytes() {
        // This is the standard MD5 test vector for "abc". The second assertion pins the hash for
        // non-ASCII input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SdkImpl.getMD5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", SdkImpl.getMD5("中文"));
    }
}
