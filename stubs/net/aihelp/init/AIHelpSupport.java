// Stand-in for the AIHelp support desk SDK: the one version served, 4.2.6, has no login(String).
// It holds the user and the user info it is given, and show says which entrance it opens for whom.
package net.aihelp.init;

import android.util.Log;

import net.aihelp.config.UserConfig;

public class AIHelpSupport {
    private static final String TAG = "AIHelpSupport";
    private static String userId;
    private static UserConfig userConfig;

    public static void login(String userId) {
        AIHelpSupport.userId = userId;
        Log.i(TAG, "login " + userId);
    }

    public static void updateUserInfo(UserConfig userConfig) {
        AIHelpSupport.userConfig = userConfig;
    }

    public static void show(String entranceId) {
        Log.i(TAG, "show " + entranceId + " for " + userId + " " + userConfig);
    }
}
