package com.ixraro.cyisdk.gcm.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixraro.cyisdk.core.callback.ISDKCallback;
import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.exception.ISDKException;
import com.ixraro.cyisdk.core.plugin.CYISDKPluginsManager;
import com.ixraro.cyisdk.core.utils.LogUtil;

/**
 * Firebase push: starts Firebase, fetches the push token and the installation id. Task results, and
 * so every callback here, arrive on the main thread.
 */
public class GcmManager {

    private static GcmManager INSTANCE;

    /**
     * True once initFirebabe has started Firebase, false again after onDestory. ISDKFirebase sends
     * events only while it is true.
     */
    public boolean isInitFirebase = false;

    public static GcmManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GcmManager();
        }
        return INSTANCE;
    }

    /**
     * Starts Firebase, then fetches the push token. While this class is present the plugin init
     * callback is finished here only, once: with the token, or "" when none could be fetched.
     */
    public void initFirebabe(Context context, ISDKStringCallback<String> callback) {
        LogUtil.d("GcmManager initFirebabe");
        FirebaseApp.initializeApp(context);
        isInitFirebase = true;
        fetchToken(context, callback);
    }

    /**
     * 重新获取推送token，保存并交给各插件；callback 得到 token，失败时为 ""。
     */
    public void callGCM(Context context, ISDKStringCallback<String> callback) {
        LogUtil.d("GcmManager callGCM");
        fetchToken(context, callback);
    }

    /**
     * Only reads the token: it is neither saved nor handed to the plugins.
     */
    public void getToken(Context context, final ISDKCallback<String> callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    LogUtil.d("GcmManager getToken token: " + task.getResult());
                    callback.onSuccess(task.getResult());
                } else {
                    LogUtil.e("GcmManager getToken failed: " + task.getException());
                    callback.onError(new ISDKException(-1, "get firebase token failed: " + task.getException()));
                }
            }
        });
    }

    /**
     * 获取 firebase id，失败时为 ""
     */
    public void getFirebaseInstanceId(Context context, final ISDKStringCallback<String> callback) {
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    LogUtil.d("GcmManager getFirebaseInstanceId id: " + task.getResult());
                    callback.finish(task.getResult());
                } else {
                    LogUtil.e("GcmManager getFirebaseInstanceId failed: " + task.getException());
                    callback.finish("");
                }
            }
        });
    }

    public void onDestory(Context context) {
        LogUtil.d("GcmManager onDestory");
        isInitFirebase = false;
    }

    /**
     * The token is saved as "pushToken" in "<package>_preferences" before it is handed to
     * CYISDKPluginsManager, which reads it back there when it replays a deferred token.
     */
    private void fetchToken(final Context context, final ISDKStringCallback<String> callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    LogUtil.e("GcmManager get token failed: " + task.getException());
                    callback.finish("");
                    return;
                }
                String token = task.getResult();
                LogUtil.d("GcmManager token: " + token);
                SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                preferences.edit().putString("pushToken", token).apply();
                CYISDKPluginsManager.getInstance().firebaseOnNewToken(token);
                callback.finish(token);
            }
        });
    }
}
