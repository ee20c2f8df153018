package com.zenvevel.ad;

/** The ad types the JS side asks for, by their int value. */
public enum AdType {
    INTERSTITIAL(0),
    REWARDED(1);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AdType fromInt(int value) {
        for (AdType type : values()) {
            if (type.value == value) return type;
        }
        throw new IllegalArgumentException("Unknown ad type: " + value);
    }
}
