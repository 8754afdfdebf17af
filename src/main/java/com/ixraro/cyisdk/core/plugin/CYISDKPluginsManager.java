/*
 * Loads optional plugin classes by name through reflection, initializes them, and then passes SDK
 * events on to each loaded plugin. initPluginMember must run first: it fills pluginList, starts
 * the customer-service module when configured, and sets initStatus, which stops a second load. A
 * push token that arrives before then is only flagged, and is replayed from preferences at the end
 * of initialization. The lifecycle forwarders catch and log each plugin's exception so the rest
 * still run, and onDestory empties the list so a later init can start over.
 */
package com.ixraro.cyisdk.core.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixraro.cyisdk.core.callback.ISDKCallback;
import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.exception.ISDKException;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.ClassExecuteUtils;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.core.utils.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CYISDKPluginsManager {
    /**
     * Created when the class loads, so getInstance normally returns this same process-wide object.
     */
    private static CYISDKPluginsManager shared = new CYISDKPluginsManager();

    public static CYISDKPluginsManager getInstance() {
        if(shared == null){
            synchronized (CYISDKPluginsManager.class){
                if(shared == null){
                    shared = new CYISDKPluginsManager();
                }
            }
        }
        return shared;
    }

    /**
     * Holds one instance per plugin class that loaded, in the order of the names in
     * initPluginMember; every forwarding method walks it in that order.
     */
    private final List<CYPluginModule> pluginList = new ArrayList<>();
    /**
     * Set once initialization finishes; while it is true, a repeat initPluginMember call returns
     * at once.
     */
    private boolean initStatus = false;
    /**
     * Set when a token arrives before init; initPluginMember replays the stored token and then
     * clears it.
     */
    private boolean isRefreshToken = false;

    public void initPluginMember(Context context, ISDKStringCallback<String> callback) {
        if (initStatus) {
            return;
        }
        Log.d("CYISDK", "plugin start >>>");
        // Each name is tried in this order. A class missing from the app makes Class.forName
        // throw; the error is logged and the next name is tried, so any subset of plugins can
        // ship.
        String[] pluginStrings = {
                AppInfoUtil.getCrashSightPluginName(),
                AppInfoUtil.getAppsFlyerPluginName(),
                AppInfoUtil.getGoogleAdPluginName(),
                AppInfoUtil.getIronsourcePluginName(),
                AppInfoUtil.getFirebasePluginName()};
        for (String classPath : pluginStrings) {
            try {
                Class<?> cls = Class.forName(classPath);
                // getConstructor finds only a public (Context, ISDKStringCallback) constructor,
                // and the cast below requires a CYPluginModule subclass; if either fails, the
                // exception is caught and that plugin is skipped.
                final Constructor<?> cons = cls.getConstructor(Context.class, ISDKStringCallback.class);
                cons.setAccessible(true);
                CYPluginModule pluginProxy = (CYPluginModule) cons.newInstance(context, callback);
                pluginList.add(pluginProxy);
                LogUtil.i("添加插件; class = " + cls);

            } catch (Exception ex) {
                LogUtil.e("插件加载失败："+ex.toString());
            }
        }

        // Plugins are initialized only after every name has been tried. This loop has no catch, so
        // an exception from initPlugin reaches the caller and leaves initStatus false.
        for (CYPluginModule pluginModule : pluginList) {
            pluginModule.initPlugin();
        }

        // The customer-service module starts only when an app ID is configured and its class is
        // present. Its init is called reflectively on the object its getInstance returns, with a
        // listener that only logs.
        if (!StringUtils.isEmpty(AppInfoUtil.getCustomreServiceAppID()) && ClassExecuteUtils.isClass(
                AppInfoUtil.getCustomerServicePluginName())){

             ISDKCallback<String> listener = new ISDKCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    LogUtil.d("Customer service plugin init result: " + data);
                }

                @Override
                public void onError(ISDKException e) {
                }
            };

            Method m = ClassExecuteUtils.getMethod(AppInfoUtil.getCustomerServicePluginName(), "init", Context.class, ISDKCallback.class);
            Object customerManager = ClassExecuteUtils.getClassObject(AppInfoUtil.getCustomerServicePluginName(), "getInstance");

            ClassExecuteUtils.invokeMethod(m, customerManager, context, listener);
        }

        // The shared callback is finished here only when the GCM manager class is absent; when
        // that class is present, this method does not call finish.
        if (!ClassExecuteUtils.isClass(AppInfoUtil.getGcmManager())){
            callback.finish("");
        }

        initStatus = true;

        // Replays a token that arrived before init by reading it from the default preferences file
        // named after the package; a missing entry sends "".
        if (isRefreshToken) {
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String token = preferences.getString("pushToken", "");
            for (CYPluginModule pluginModule : pluginList) {
                pluginModule.onFirebaseNewToken(token);
            }
            isRefreshToken = false;
        }
    }

    /**
     * Every loaded plugin receives the same call. Nothing catches here, so an exception from one
     * plugin stops the remaining ones and reaches the caller.
     */
    public void startPlugin(String pluginName,String methodName,String param,ISDKStringCallback callBack){
        LogUtil.d("CYISDKPluginsManager startPlugin pluginName: "+ pluginName +" methodName: "+ methodName + " param: "+ param);
        for (CYPluginModule pluginModule : pluginList){
            pluginModule.startPlugin(pluginName,methodName,param,callBack);
        }
    }

    /**
     * Defers when init has not finished or no plugin is loaded; the token argument itself is
     * dropped.
     */
    public void firebaseOnNewToken(String token){
        if (pluginList.isEmpty() || !initStatus) {
            LogUtil.d("CYISDKPluginsManager firebaseOnNewToken pluginList is null");
            isRefreshToken = true;
            return;
        }

        for (CYPluginModule pluginModule : pluginList) {
            pluginModule.onFirebaseNewToken(token);
        }
    }

    /**
     * Each plugin gets the user ID inside its own try block, so one plugin's failure is logged and
     * the rest are still updated.
     */
    public void updateUserId(String userid){
        for (CYPluginModule pluginModule : pluginList) {
            try {
                pluginModule.onUpdateUser(userid);
            }catch (Exception ex){
                LogUtil.e(ex);
            }
        }
    }

    /**
     * The lifecycle forwarders below all share this shape: each plugin is called in list order,
     * and its exception is logged, not rethrown.
     */
    public void onReStart(Context context){
        LogUtil.i("CYISDKPluginsManager onReStart");
        for (CYPluginModule pluginModule : pluginList) {
            try {
                pluginModule.onReStart(context);
            }catch (Exception ex){
                LogUtil.e(ex);
            }
        }
    }

    public void onStart(Context context) {
        LogUtil.i("CYISDKPluginsManager onStart");
        for (CYPluginModule pluginModule : pluginList) {
            try {
                pluginModule.onStart(context);
            }catch (Exception ex){
                LogUtil.e(ex);
            }
        }
    }

    public void onResume(Context context) {
        LogUtil.i("CYISDKPluginsManager onResume");
        for (CYPluginModule pluginModule : pluginList) {
            try {
                pluginModule.onResume(context);
            }catch (Exception ex){
                LogUtil.e(ex);
            }
        }
    }

    public void onPause(Context context) {
        LogUtil.i("CYISDKPluginsManager onPause");
        for (CYPluginModule pluginModule : pluginList) {
            try {
                pluginModule.onPause(context);
            }catch (Exception ex){
                LogUtil.e(ex);
            }
        }
    }

    public void onStop(Context context) {
        LogUtil.i("CYISDKPluginsManager onStop");
        for (CYPluginModule pluginModule : pluginList) {
            try {
                pluginModule.onStop(context);
            }catch (Exception ex){
                LogUtil.e(ex);
            }
        }
    }

    /**
     * Plugins receive onDestory before the list is emptied, so each one gets the call before the
     * manager drops it.
     */
    public void onDestory(Context context) {
        LogUtil.i("CYISDKPluginsManager onDestory");
        for (CYPluginModule pluginModule : pluginList) {
            try {
                pluginModule.onDestory(context);
            }catch (Exception ex){
                LogUtil.e(ex);
            }
        }

        // Clearing the flags and the list lets initPluginMember load the plugins again.
        pluginList.clear();
        initStatus = false;
        isRefreshToken = false;
    }
}
