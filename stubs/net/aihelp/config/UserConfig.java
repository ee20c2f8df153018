// Stand-in for the AIHelp support desk SDK's user info (see net.aihelp.init.AIHelpSupport).
package net.aihelp.config;

/**
 * Keeps the three strings set on its Builder; toString prints each, as null where never set.
 */
public class UserConfig {
    private final String userName;
    private final String userTags;
    private final String customData;

    private UserConfig(Builder builder) {
        userName = builder.userName;
        userTags = builder.userTags;
        customData = builder.customData;
    }

    @Override
    public String toString() {
        return "{userName=" + userName + ", userTags=" + userTags + ", customData=" + customData + "}";
    }

    public static class Builder {
        private String userName;
        private String userTags;
        private String customData;

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setUserTags(String userTags) {
            this.userTags = userTags;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
