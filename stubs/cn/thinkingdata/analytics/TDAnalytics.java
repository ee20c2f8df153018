// Stand-in for ThinkingData's analytics SDK: no 3.x release is served. login logs the account id
// that events would be sent under.
package cn.thinkingdata.analytics;

import android.util.Log;

public class TDAnalytics {

    public static void login(String accountId) {
        Log.i("TDAnalytics", "login " + accountId);
    }
}
