/*
 * Bridges the Lua game layer and the SFOnlineHelper channel SDK. Each doSdk* method takes a string
 * from Lua, calls into the SDK or does local work, and reports back by passing a JSON string (or
 * an empty one) to a named Lua function through SdkAdapter.doLuaFunction. The singleton keeps the
 * Context given to init, and the SDK calls use it, several casting it to AppActivity, so init must
 * run first. doSdkInit registers the login listener whose success callback fills app, sdk, uin and
 * sess, and doSdkLoginVerify later sends those four fields to a check server. doSdkSubmitData
 * reports role events to the SDK and adds extra events for certain channel ids.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkImpl {

	/**
	 * Set on the first getInstance call and reused afterwards, so every caller shares one context,
	 * the login fields and the init flag.
	 */
	private static SdkImpl impl = null;

	public static SdkImpl getInstance() {
		if (impl == null) {
			impl = new SdkImpl();
		}
		return impl;
	}

	/**
	 * Hashes the UTF-8 bytes of str with MD5 and returns 32 lowercase hex characters, two per byte
	 * of the 16-byte digest; returns null if MD5 or UTF-8 is unavailable.
	 */
	public static String getMD5(String str) {
		MessageDigest md5 = null;
		String value = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] digestBytes = md5.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(2 * digestBytes.length);
			for (byte b : digestBytes) {
				// Masking with 0xFF maps negative bytes to 0..255, so byte -1 becomes 255 and
				// prints "ff". Integer.toHexString drops leading zeros, so bytes below 0x10 get a
				// "0" first: byte 0x0a becomes "0" + "a" = "0a".
				if ((0xff & b) < 0x10)
					sb.append("0");
				sb.append(Integer.toHexString(0xFF & b));
			}
			value = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return value;
	}

	private Context context = null;

	// SDK相关
	private String SDK_NAME = "306";
	private String SDK_SUB_NAME = "10";
	private String SDK_SIGN = "jiujiuliu01";
	private String SDK_BIN_VERSION = "103";
	private String SDK_LANG_NAME = "zhcn";// 简体中文

	// 检测服务器
	private String CP_LOGIN_CHECK_URL = System.getProperty("sdk.login.check.url", "http://sync.1sdk.cn/login/check.html");

	/**
	 * Field initializers run in declaration order, so SDK_NAME is already set when this tag is
	 * built.
	 */
	private String LOG_TAG = "SdkImpl_" + SDK_NAME;

	/**
	 * Guards doSdkInit so the login listener is registered only once per instance.
	 */
	private boolean isSdkInit = false;

	public String getSdkName() {
		return SDK_NAME;
	}

	public String getSdkSubName() {
		return SDK_SUB_NAME;
	}

	public String getSdkSign() {
		return SDK_SIGN;
	}

	public String getSdkBinVersion() {
		return SDK_BIN_VERSION;
	}

	public String getSdkLangName() {
		return SDK_LANG_NAME;
	}

	/**
	 * Must be called before any other instance method; the casts to AppActivity elsewhere throw
	 * ClassCastException unless this context is an AppActivity.
	 */
	public void init(Context context) {
		this.context = context;
	}

	public void onDestroy() {

	}

	/**
	 * Routes the back key into the same exit flow, with empty data.
	 */
	public void onKeyDown() {
		doSdkExit("");
	}

	/**
	 * The data argument is not read. If the SDK shows its own exit UI, onSDKExit decides; if the
	 * SDK has none, onNoExiterProvide shows a local confirmation dialog instead.
	 */
	public void doSdkExit(final String data) {
		SFOnlineHelper.exit((AppActivity) context, new SFOnlineExitListener() {
			@Override
			public void onSDKExit(boolean exit) {
				// false means the player chose to stay, so nothing happens.
				if (exit) {
					((AppActivity) context).finish();
				}
			}

			@Override
			public void onNoExiterProvide() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("退出游戏");
				dialog.setMessage("您确定要退出游戏吗？");
				dialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						((Activity) context).finish();
					}
				});

				// The empty listener is enough here, because the dialog dismisses itself on click
				// and the game keeps running.
				dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

					}
				});

				dialog.show();

			}
		});

	}

	/**
	 * Does no SDK work and answers Lua at once with an empty string.
	 */
	public void doSdkExtra(String data) {
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkExtra", "");
	}

	/**
	 * Reports success unconditionally; data is not read.
	 */
	public void doSdkFlash(String data) {
		JSONObject resultJSON = new JSONObject();
		try {
			resultJSON.put("isSuccess", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkFlash",
				resultJSON.toString());
	}

	/**
	 * The listener is registered only on the first call, but isSdkInit is set and onLuaDoSdkInit
	 * receives isSuccess "1" on every call, so repeated calls still get an answer.
	 */
	public void doSdkInit(String data) {
		if (!isSdkInit) {
			SFOnlineHelper.setLoginListener((AppActivity) context,
					new SFOnlineLoginListener() {

						@Override
						public void onLoginSuccess(SFOnlineUser user,
								Object customParams) {
							Log.e(LOG_TAG, "LoginCheck user:" + user.toString());

							// These four values are what doSdkLoginVerify later sends. onLogout
							// does not clear them, so they hold the last successful login until
							// the next one.
							app = user.getProductCode();
							sdk = user.getChannelId();
							uin = user.getChannelUserId();
							sess = user.getToken();

							JSONObject resultJSON = new JSONObject();
							try {
								resultJSON.put("sdkLogin", "1");
								resultJSON.put("isSuccess", "1");
								// Channel id plus "_" plus channel user id: channel "abc" with
								// user "42" gives "abc_42". doSdkLoginVerify builds the same
								// format from sdk and uin.
								resultJSON.put("userid", sdk + "_"
										+ user.getChannelUserId());
								resultJSON.put("nickname", user.getUserName());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							SdkAdapter.getInstance().doLuaFunction(
									"onLuaDoSdkLogin", resultJSON.toString());

						}

						@Override
						public void onLoginFailed(String reason, Object customParams) {
							// Shows a short toast and also sends Lua isSuccess "0", with the SDK's
							// reason appended to errmsg.
							Toast.makeText(context, "账户登陆失败",
									Toast.LENGTH_SHORT).show();

							JSONObject resultJSON = new JSONObject();
							try {
								resultJSON.put("sdkLogin", "1");
								resultJSON.put("isSuccess", "0");
								resultJSON.put("errmsg", "登录失败：" + reason);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							SdkAdapter.getInstance().doLuaFunction(
									"onLuaDoSdkLogin", resultJSON.toString());

						}

						// Logout is reported to the Lua function envLogout with optionId "1", not
						// to an onLuaDo* callback.
						@Override
						public void onLogout(Object customParams) {
							// 注销成功
							JSONObject resultJSON = new JSONObject();
							try {
								resultJSON.put("optionId", "1");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							SdkAdapter.getInstance().doLuaFunction("envLogout",
									resultJSON.toString());
						}

					});
		}

		// This line sits outside the if, so the flag is set even on the first call.
		isSdkInit = true;

		JSONObject resultJSON = new JSONObject();
		try {
			resultJSON.put("isSuccess", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkInit",
				resultJSON.toString());
	}

	/**
	 * The result arrives later and reaches Lua only through the listener registered in doSdkInit.
	 */
	public void doSdkLogin(String data) {
		SFOnlineHelper.login((AppActivity) context, "Login");
	}

	public void doSdkLoginAfter(String data) {
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginAfter", "");
	}

	public void doSdkLoginBefore(String data) {
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginBefore", "");
	}

	/**
	 * These four fields are written by onLoginSuccess and read by doSdkLoginVerify; they stay null
	 * until a login succeeds.
	 */
	private String app;
	private String sdk;
	private String uin;
	private String sess;

	/**
	 * Sends the request synchronously, so the calling thread waits for executeHttpGet. Only a body
	 * of exactly "0" counts as success. Any other body, a null result or any exception gives
	 * isSuccess "0", so Lua always receives one onLuaDoSdkLoginVerify call.
	 */
	public void doSdkLoginVerify(String data) {

		try {
			Log.e(LOG_TAG, "doSdkLoginVerify app=" + app + ", sdk=" + sdk);

			// URLEncoder.encode throws NullPointerException on a null field, for example before
			// any login; the outer catch turns that into a failure report. Encoding keeps "&" and
			// "=" inside a value from splitting the query: "a&b" becomes "a%26b".
			String encoded_app = URLEncoder.encode(app, "utf-8");
			String encoded_sdk = URLEncoder.encode(sdk, "utf-8");
			String encoded_uin = URLEncoder.encode(uin, "utf-8");
			String encoded_sess = URLEncoder.encode(sess, "utf-8");

			String uriAPI = CP_LOGIN_CHECK_URL
					+ "?app=" + encoded_app
					+ "&sdk=" + encoded_sdk
					+ "&uin=" + encoded_uin
					+ "&sess=" + encoded_sess;
			String result = executeHttpGet(uriAPI);

			Log.e(LOG_TAG, "LoginCheck result:" + result);

			// executeHttpGet joins lines without terminators, so a body of "0" followed by a
			// newline still matches, but "0 " with a trailing space does not.
			if (result != null && result.equals("0")) {
				// 验证成功
				JSONObject resultJSON = new JSONObject();
				try {
					resultJSON.put("sdkLoginVerify", "1");
					resultJSON.put("isSuccess", "1");
					resultJSON.put("userid", sdk + "_" + uin);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginVerify",
						resultJSON.toString());
			} else {
				// 验证失败
				JSONObject resultJSON = new JSONObject();
				try {
					resultJSON.put("sdkLoginVerify", "1");
					resultJSON.put("isSuccess", "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginVerify",
						resultJSON.toString());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "LoginCheck ERROR:" + e.toString());

			// 验证失败
			JSONObject resultJSON = new JSONObject();
			try {
				resultJSON.put("sdkLoginVerify", "1");
				resultJSON.put("isSuccess", "0");
			} catch (JSONException el) {
				el.printStackTrace();
			}
			SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginVerify",
					resultJSON.toString());
		}

	}

	/**
	 * The outcome comes back through the onLogout listener, which calls envLogout.
	 */
	public void doSdkLogout(String data) {
		SFOnlineHelper.logout((AppActivity) context, "LoginOut");
	}

	/**
	 * Every key is read with getString, which throws if it is missing. That exception is caught at
	 * the end and only printed, so Lua then gets no onLuaDoSdkPay call at all.
	 */
	public void doSdkPay(String data) {
		try {
			JSONObject dataJson = new JSONObject(data);
			String platformId = dataJson.getString("platformId");
			String userId = dataJson.getString("userId");
			String serverId = dataJson.getString("serverId");
			String serverName = dataJson.getString("serverName");
			String serverTime = dataJson.getString("serverTime");
			String roleId = dataJson.getString("roleId");
			String roleName = dataJson.getString("roleName");
			String goodsId = dataJson.getString("goodsId");
			String goodsPrice = dataJson.getString("goodsPrice");
			String goodsName = dataJson.getString("goodsName");
			String goodsDesc = dataJson.getString("goodsDesc");
			String productId = dataJson.getString("productId");
			String orderId = dataJson.getString("orderId");
			String uniqueId = dataJson.getString("uniqueId");
			String extbase64encode = dataJson.getString("extbase64encode");
			String payType = dataJson.getString("payType");
			String roleLevel = dataJson.getString("roleLevel");
			String currStone = dataJson.getString("currStone");
			String roleVipLevel = dataJson.getString("roleVipLevel");
			String factionName = dataJson.getString("factionName");

			// "2" is the only payType handled; any other value is answered with isSuccess "0" and
			// a message saying the method is not available.
			if (payType.equals("2")) {

				// Only the price, goods name, a fixed count of 1 and extbase64encode are passed.
				// goodsPrice must be an integer string: "6" works, but "6.00" throws
				// NumberFormatException and no callback follows. The listener methods are empty,
				// so the real payment result never reaches Lua.
				SFOnlineHelper.pay(context,
						Integer.valueOf(goodsPrice), goodsName, 1,
						extbase64encode, "", new SFOnlinePayResultListener() {

							@Override
							public void onSuccess(String message) {
							}

							@Override
							public void onFailed(String message) {
							}

							@Override
							public void onOderNo(String orderNo) {
							}
						});

				// isSuccess "1" is sent as soon as pay returns, before any SDK result; it means
				// the order was handed to the SDK, and errmsg asks the player to wait.
				JSONObject resultJSON = new JSONObject();
				try {
					resultJSON.put("payType", payType);
					resultJSON.put("isSuccess", "1");
					resultJSON.put("errmsg", "请您耐心等待");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkPay",
						resultJSON.toString());
			} else {

				JSONObject resultJSON = new JSONObject();
				try {
					resultJSON.put("payType", payType);
					resultJSON.put("isSuccess", "0");
					resultJSON.put("errmsg", "暂时没有此类充值方式");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkPay",
						resultJSON.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads seventeen string fields and reports only two subTypes. The final Lua callback sits
	 * outside the try, so Lua is answered even when parsing or reporting throws.
	 */
	public void doSdkSubmitData(String data) {
		try {
			JSONObject dataJson = new JSONObject(data);
			String roleId = dataJson.getString("roleId");
			String roleName = dataJson.getString("roleName");
			String roleLevel = dataJson.getString("roleLevel");
			String roleCTime = dataJson.getString("roleCTime");
			String serverId = dataJson.getString("serverId");
			String serverName = dataJson.getString("serverName");
			String subType = dataJson.getString("subType");
			String isWelcome = dataJson.getString("isWelcome");
			String roleSex = dataJson.getString("roleSex");
			String fightPower = dataJson.getString("fightPower");
			String roleVipLevel = dataJson.getString("roleVipLevel");
			String factionId = dataJson.getString("factionId");
			String factionName = dataJson.getString("factionName");
			String factionJob = dataJson.getString("factionJob");
			String factionJobName = dataJson.getString("factionJobName");
			String currStone = dataJson.getString("currStone");
			String friendIds = dataJson.getString("friendIds");

			String eventName = null;
			boolean isCreateRole = false;

			// "levelUp" maps to the event "levelup" and "enterServer" to "enterServer"; isWelcome
			// "1" marks a new role. Any other subType leaves eventName null, and nothing is sent
			// to the SDK.
			if (subType.equals("levelUp")) {
				// 升级
				eventName = "levelup";
			} else if (subType.equals("enterServer")) {
				// 进服

				if (isWelcome.equals("1")) {
					isCreateRole = true;
					// 创建角色
					eventName = "enterServer";
				} else {
					// 正常进服
					eventName = "enterServer";
				}

			}

			if (eventName != null) {
				// 不同渠道的统计上报
				String channelId = IUtils.getChannelId(context);
				
				Log.e(LOG_TAG, "doSdkSubmitData, ChannelId="+channelId);

				// The role data is set before any setData event is sent.
				SFOnlineHelper.setRoleData(context, roleId, roleName,roleLevel, serverId, serverName);

				JSONObject infoJSON = new JSONObject();
				infoJSON.put("roleId", roleId);
				infoJSON.put("roleName", roleName);
				infoJSON.put("roleLevel", roleLevel);
				infoJSON.put("zoneId", serverId);
				infoJSON.put("zoneName", serverName);
				infoJSON.put("balance", currStone);
				infoJSON.put("vip", roleVipLevel);
				// A factionId of "0" means no faction, so a fixed placeholder name is sent instead
				// of factionName.
				if (!factionId.equals("0")) {
					infoJSON.put("partyName", factionName);
				} else {
					infoJSON.put("partyName", "无帮派");
				}
				infoJSON.put("roleCTime", roleCTime);
				// Milliseconds are divided by 1000 with integer division, so 12345 ms gives "12"
				// seconds.
				infoJSON.put("roleLevelMTime", String.valueOf(System.currentTimeMillis()/1000));
				
				// For a new role the SDK receives "createrole" first, then "enterServer".
				if (isCreateRole) {
					SFOnlineHelper.setData(context, "createrole",
							infoJSON.toString());
				}
				SFOnlineHelper.setData(context, eventName,
						infoJSON.toString());

				// Extra reports depend on the channel id; the first and fourth branches send
				// nothing more.
				if (channelId.equals("2BE115F03999EFA6")) {
					
				} else if (channelId.equals("02458D65120AA96F")) {
					// "gamestart" carries the same fields as infoJSON except roleCTime and
					// roleLevelMTime.
					if (eventName.equals("enterServer")) {
						JSONObject exStartJSON = new JSONObject();
						exStartJSON.put("roleId", roleId);
						exStartJSON.put("roleName", roleName);
						exStartJSON.put("roleLevel", roleLevel);
						exStartJSON.put("zoneId", serverId);
						exStartJSON.put("zoneName", serverName);
						exStartJSON.put("balance", currStone);
						exStartJSON.put("vip", roleVipLevel);
						if (!factionId.equals("0")) {
							exStartJSON.put("partyName", factionName);
						} else {
							exStartJSON.put("partyName", "无帮派");
						}
						SFOnlineHelper.setData(context, "gamestart",
								exStartJSON.toString());
					}

				} else if (channelId.equals("059306802E28F21C")) {
					// This channel gets an activation event when a role is created, a newcomer
					// event on a level-up to level 13, and a role-login event on each server
					// entry.
					if (isCreateRole) {
						SFOnlineHelper.setData(context, "postActivitionData", infoJSON.toString());
					}
					// The level is compared as a string, so "13" matches but "013" does not.
					if (eventName.equals("levelup") && roleLevel.equals("13") ) {
						SFOnlineHelper.setData(context, "postNewcomerData", infoJSON.toString());
					}
					if (eventName.equals("enterServer")) {
						SFOnlineHelper.setData(context, "postRoleLoginData", infoJSON.toString());
					}
				} else if (channelId.equals("164B940D82A0EC42")) {

				} else if (channelId.equals("D61E8AC0DA70BD83")) {
					// This channel gets "tutorialstarts" when a role is created and
					// "tutorialcompletes" on a level-up to level 13.
					if (isCreateRole) {
						SFOnlineHelper.setData(context, "tutorialstarts", infoJSON.toString());
					}
					if (eventName.equals("levelup") && roleLevel.equals("13") ) {
						SFOnlineHelper.setData(context, "tutorialcompletes", infoJSON.toString());
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkSubmitData", "");
	}

	/**
	 * Performs a GET with a 5000 ms read timeout and joins all lines, dropping line terminators.
	 * Returns null on any exception, including HTTP status 400 and above, where getInputStream
	 * throws. The reader uses the platform default charset.
	 */
	public String executeHttpGet(String strUrl) {

		HttpURLConnection conn = null;
		InputStreamReader isr = null;

		URL url = null;
		String result = null;

		try {
			url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			isr = new InputStreamReader(conn.getInputStream());
			BufferedReader bf = new BufferedReader(isr);
			StringBuffer response = new StringBuffer();
			String str;

			while ((str = bf.readLine()) != null) {
				response.append(str);
			}

			result = response.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure. Closing isr also closes the connection's input
			// stream beneath it.
			if (conn != null)
				conn.disconnect();

			if (isr != null)
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return result;
	}

}
