// Stand-in for the ad service's SDK, which can't be had here: the options SplashActivity sets.
package com.lizi.ads;

public class AdOptions {

    public String channel;
    public int timeout;
    public AccountInfo account;
    public SplashPlacement placement;

    public static class AccountInfo {
        public String appName;
        public String appKey;
        public String deviceId;
    }

    public static class SplashPlacement {
        public String appId;
        public String posId;
    }
}
