/*
 * Stores the image enhancement level as an int in the app's default shared preferences. The key is
 * the text of the enhancement_level string, and the value falls back to 0 when none has been
 * saved.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefHelper {
    private final String TAG = "QFPCalibration";

    private SharedPreferences sharedPreferences;
    private static final int DEFAULT_IMAGE_ENHANCEMENT_LEVEL = 0;

    private Context mContext;

    public SharedPrefHelper(Context context){
        mContext = context;
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    }

    public int getEnhancementLevel() {
        return sharedPreferences.getInt(mContext.getString(R.string.enhancement_level), DEFAULT_IMAGE_ENHANCEMENT_LEVEL);
    }

    public void setEnhancementLevel(int level) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(mContext.getString(R.string.enhancement_level), level);
        // commit writes synchronously, so a later getEnhancementLevel sees the new level. The call
        // blocks the thread that makes it until the write finishes.
        editor.commit();
    }
}
