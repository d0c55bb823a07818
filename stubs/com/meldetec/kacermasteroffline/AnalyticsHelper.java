package com.meldetec.kacermasteroffline;

/**
 * Stand-in for the analytics service, which is not rebuilt: analytics are never enabled.
 */
final class AnalyticsHelper {
    static boolean isEnabled() {
        return false;
    }
}
