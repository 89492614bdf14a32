// Stand-in for the correction SDK (not served; its sign-in and correction service cannot be had here).
package com.qxwz.sdk.core;

public class CapInfo {
    private final int capId;

    public CapInfo(int capId) {
        this.capId = capId;
    }

    @Override
    public String toString() {
        return "CapInfo{capId=" + capId + "}";
    }
}
