/*
 * Base for plugins that CYISDKPluginsManager builds by reflection. It stores the context and the
 * shared string callback, and each hook has an empty body, so a subclass overrides only the events
 * it needs. Subclasses must keep a public (Context, ISDKStringCallback) constructor, which is the
 * only one the manager looks up.
 */
package com.ixraro.cyisdk.core.plugin;

import android.content.Context;

import com.ixraro.cyisdk.core.callback.ISDKStringCallback;

public class CYPluginModule {
    public Context mContext;
    public ISDKStringCallback<String> mCallback;
    protected boolean isInitPlugin;


    public CYPluginModule(Context context) {
        mContext = context;
        isInitPlugin = false;
    }

    public CYPluginModule(Context context, ISDKStringCallback<String> iSDKStringCallback){
        mContext = context;
        mCallback = iSDKStringCallback;
        isInitPlugin = false;
    }

    public Context getContext() {
        return mContext;
    }

    public void startPlugin(String pluginName,String methodName,String paramString, ISDKStringCallback<String> callback){}

    public void onUpdateUser(String userid){}

    public void initPlugin() {
        
    }

    public void onResume(Context context){}

    public void onPause(Context context){}

    public void onStart(Context context){
    }

    public void onStop(Context context){
    }

    /**
     * A subclass that overrides this without calling super keeps isInitPlugin set after destroy.
     */
    public void onDestory(Context context){
        isInitPlugin = false;
    }

    public void onReStart(Context context){}

    public void onFirebaseNewToken(String token){}
}
