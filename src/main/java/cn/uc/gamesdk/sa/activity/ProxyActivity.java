/*
 * Hosts a plugin activity inside this real Android activity. onCreate reads the "className" extra,
 * has ProxyDelegate load the matching module and create the plugin instance, and then forwards
 * lifecycle, configuration, intent and key callbacks to it. Asset, resource and theme lookups are
 * answered from the delegate's plugin objects, falling back to the host's own when the delegate
 * returns null. If Globals.appContext is null the activity finishes at once without loading
 * anything.
 */
package cn.uc.gamesdk.sa.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.uc.gamesdk.sa.d.Globals;

public class ProxyActivity extends Activity{
	private String className = "";
    /**
     * The delegate is built during field initialization, before onCreate, so every override below
     * can consult it at any time; its getters return null until loadPlugin has filled them.
     */
    private ProxyDelegate proxy = new ProxyDelegate(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (Globals.appContext == null) {
            finish();
        } else {
            Bundle extras = getIntent().getExtras();
            // loadPlugin must run before the delegate's onCreate, because onCreate loads className
            // through the class loader that loadPlugin resolves.
            className = extras.getString("className");
            proxy.loadPlugin(className);
            proxy.onCreate(savedInstanceState);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go to the plugin first; the host's default handling runs only when the plugin
        // returns false, which also covers the case where no plugin was created.
        boolean result = proxy.dispatchKeyEvent(event);
        if (!result) {            
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public AssetManager getAssets() {
        AssetManager assets = proxy.getPluginAssets();
        if (assets == null) {            
            assets = super.getAssets();
        }
        return assets;
    };

    @Override
    public ClassLoader getClassLoader() {
        // Unlike the resource getters there is no fallback to the host here: the plugin module's
        // class loader is returned as is.
        return proxy.getClassLoader();
    }
    
    @Override
    public Resources getResources() {
        Resources resources = proxy.getPluginResources();
        if (resources == null) {            
            resources = super.getResources();
        }
        return resources;
    };
    
    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = proxy.getTheme();
        if (theme == null) {            
            theme = super.getTheme();
        }
        return theme;
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The host handles the change first; the delegate then updates the plugin Resources and
        // notifies the plugin.
        super.onConfigurationChanged(newConfig);
        proxy.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        proxy.onDestroy();
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = proxy.onKeyDown(keyCode, event);
        if(!result){            
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = proxy.onKeyUp(keyCode, event);
        if(!result){            
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        proxy.onNewIntent(intent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();        
        proxy.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        proxy.onResume();
    }
}
