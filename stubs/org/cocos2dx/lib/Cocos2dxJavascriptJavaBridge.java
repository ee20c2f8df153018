// Stand-in for the Cocos2d-x engine's bridge into JS, which no registry serves. There is no JS
// engine here: each script it is handed is logged, so a run shows what the JS side would get.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static int evalString(String script) {
        Log.i(TAG, script);
        return 0;
    }
}
