/*
 * Reads the device's ANDROID_ID setting, which SelfieCamRepository.requestName sends as deviceId.
 */
package com.selrodor.live.utils.config;

import android.content.Context;
import android.provider.Settings;

public class CueUtils {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
