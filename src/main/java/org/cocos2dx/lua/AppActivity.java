/*
 * Connects the engine's activity to the SdkAdapter singleton. The adapter is initialised after the
 * engine's onCreate, is told of destruction before the activity tears down, and receives each Back
 * key press.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SdkAdapter.getInstance().init(this);
    }

    @Override
    protected void onDestroy()
    {
        SdkAdapter.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            SdkAdapter.getInstance().onKeyDown();
            // Returning true marks Back as handled here, so the superclass's own Back handling is
            // skipped.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
