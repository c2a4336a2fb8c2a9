/*
 * Bridges Lua scripts to Android through one lazily created singleton, whose static lua-prefixed
 * methods forward either to this instance or to the SdkImpl singleton. Lua callbacks are stored by
 * name as retained Lua handler ids, and doLuaFunction later finds a name and calls that handler
 * with a string on the GL thread. init must run before most instance methods, because it sets the
 * context, package manager and callback map they read. The app-info getters return an empty string
 * when a lookup throws.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAdapter {

    /**
     * Created on the first getInstance call and reused by every static wrapper.
     */
    private static SdkAdapter adapter = null;
    private Context context = null;
    private PackageManager pManager = null;
    private String LOG_TAG="SdkAdapter";

    /**
     * Maps a callback name to a retained Lua handler id; stays null until init, so registering or
     * calling a callback before init throws NullPointerException.
     */
    private ConcurrentHashMap<String, Integer> callmaps = null;

    public static SdkAdapter getInstance()
    {
        if(adapter == null)
            adapter = new SdkAdapter();

        return adapter;
    }

    public void init(Context context)
    {
        this.context = context;
        this.pManager = this.context.getPackageManager();

        callmaps = new ConcurrentHashMap<String, Integer>();
        callmaps.clear();

        SdkImpl.getInstance().init(context);
    }

    public void onDestroy()
    {
        SdkImpl.getInstance().onDestroy();
    }

    public void onKeyDown()
    {
        SdkImpl.getInstance().onKeyDown();
    }

    public void doLuaFunction(final String func, final String msg)
    {
        // The check on the calling thread avoids posting work for unknown names.
        if(callmaps.containsKey(func))
        {
            ((AppActivity)context).runOnGLThread(new Runnable(){
                @Override
                public void run(){
                    // The handler is read again here because the name may be unregistered between
                    // posting and running; get then returns null and the call is skipped.
                    Integer handler = callmaps.get(func);
                    if(handler != null)
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, msg);
                }
            });
        }
    }

    public void doSdkClear()
    {
        // Each stored handler is released before the map is emptied, balancing the retain made at
        // registration; the map stays usable afterwards.
        for (String name : callmaps.keySet())
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callmaps.get(name));

        callmaps.clear();
    }

    public void doSdkInstall(String paramter)
    {
        String apkPath = "";
        try {
            // A parse failure or missing "apkPath" key is only printed, and the steps below still
            // run with the unchanged path.
            JSONObject dataJson = new JSONObject(paramter);
            apkPath = dataJson.getString("apkPath");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(
                Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);

        // Lua is notified as soon as the installer activity is started, not when installation
        // finishes; nothing happens if no "onLuaDoSdkInstall" callback is registered.
        doLuaFunction("onLuaDoSdkInstall", "");
    }

    public void doSdkRegLuaFunction(int nHandler, String func)
    {
        // A duplicate name keeps the first handler; the new handler is neither stored nor
        // retained.
        if(!callmaps.containsKey(func))
        {
            callmaps.put(func, nHandler);
            // Retaining keeps the Lua function alive while stored; doSdkUnRegLuaFunction or
            // doSdkClear releases it.
            Cocos2dxLuaJavaBridge.retainLuaFunction(nHandler);
        }
    }

    public void doSdkUnRegLuaFunction(String func)
    {
        if(callmaps.containsKey(func))
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callmaps.get(func));
            callmaps.remove(func);
        }
    }

    public String getApplicationName()
    {
        String strApplicationName = "";
        try
        {
            strApplicationName = context.getApplicationInfo().loadLabel(pManager).toString();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception", e);
        }
        return strApplicationName;
    }

    public String getPackageName()
    {
        String strPackageName = "";
        try
        {
            strPackageName = context.getPackageName();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception", e);
        }
        return strPackageName;
    }

    public String getVersionCode()
    {
        String strVserionCode = "";
        try
        {
            // The int versionCode becomes a decimal string, for example 42 gives "42".
            strVserionCode = String.valueOf(pManager.getPackageInfo(getPackageName(),0).versionCode);
            if (TextUtils.isEmpty(strVserionCode)) {
                strVserionCode = "";
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception", e);
        }
        return strVserionCode;
    }

    public String getVersionName()
    {
        String strVserionName = "";
        try
        {
            // versionName can be null; TextUtils.isEmpty treats null as empty, so callers get ""
            // instead of null.
            strVserionName = pManager.getPackageInfo(getPackageName(),0).versionName;
            if (TextUtils.isEmpty(strVserionName)) {
                strVserionName = "";
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception", e);
        }
        return strVserionName;
    }

    /**
     * These static wrappers delegate to the singleton instance and return its results unchanged.
     */
    public static void luaDoSdkClear()
    {
        getInstance().doSdkClear();
    }

    public static void luaDoSdkInstall(final String msg)
    {
        getInstance().doSdkInstall(msg);
    }

    public static void luaDoSdkRegLuaFunction(int nHandler, final String func)
    {
        getInstance().doSdkRegLuaFunction(nHandler, func);
    }

    public static void luaDoSdkUnRegLuaFunction(final String func)
    {
        getInstance().doSdkUnRegLuaFunction(func);
    }

    public static String luaGetApplicationName()
    {
        return getInstance().getApplicationName();
    }

    public static String luaGetPackageName()
    {
        return getInstance().getPackageName();
    }

    public static String luaGetVersionCode()
    {
        return getInstance().getVersionCode();
    }

    public static String luaGetVersionName()
    {
        return getInstance().getVersionName();
    }

    /**
     * From here on the wrappers pass their argument straight to SdkImpl and touch no field of this
     * adapter.
     */
    public static void luaDoSdkExtra(final String arg)
    {
        SdkImpl.getInstance().doSdkExtra(arg);
    }

    public static void luaDoSdkFlash(final String arg)
    {
        SdkImpl.getInstance().doSdkFlash(arg);
    }

    public static void luaDoSdkInit(final String arg)
    {
        SdkImpl.getInstance().doSdkInit(arg);
    }

    public static void luaDoSdkLogin(final String arg)
    {
        SdkImpl.getInstance().doSdkLogin(arg);
    }

    public static void luaDoSdkLoginAfter(final String arg)
    {
        SdkImpl.getInstance().doSdkLoginAfter(arg);
    }

    public static void luaDoSdkLoginBefore(final String arg)
    {
        SdkImpl.getInstance().doSdkLoginBefore(arg);
    }

    public static void luaDoSdkLoginVerify(final String arg)
    {
        SdkImpl.getInstance().doSdkLoginVerify(arg);
    }

    public static void luaDoSdkLogout(final String arg)
    {
        SdkImpl.getInstance().doSdkLogout(arg);
    }

    public static void luaDoSdkPay(final String arg)
    {
        SdkImpl.getInstance().doSdkPay(arg);
    }

    public static void luaDoSdkSubmitData(final String arg)
    {
        SdkImpl.getInstance().doSdkSubmitData(arg);
    }

    public static void luaDoSdkExit(final String arg)
    {
        SdkImpl.getInstance().doSdkExit(arg);
    }

    /**
     * The getters below return SdkImpl's strings without any change or fallback.
     */
    public static String luaGetSdkSign()
    {
        return SdkImpl.getInstance().getSdkSign();
    }

    public static String luaGetSdkName()
    {
        return SdkImpl.getInstance().getSdkName();
    }

    public static String luaGetSdkLangName()
    {
        return SdkImpl.getInstance().getSdkLangName();
    }

    public static String luaGetSdkBinVersion()
    {
        return SdkImpl.getInstance().getSdkBinVersion();
    }

    public static String luaGetSdkSubName()
    {
        return SdkImpl.getInstance().getSdkSubName();
    }

}
