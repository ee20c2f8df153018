// Stand-in for the Cocos2d-x engine's activity, which no registry serves. It holds no engine: it
// is the ComponentActivity that the game's activity builds on, with the engine's GL thread played
// by the main thread.
package org.cocos2dx.javascript;

import androidx.activity.ComponentActivity;

public class AppActivity extends ComponentActivity {

    /** Runs the task on the thread that stands in for the engine's GL thread, the main thread. */
    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
