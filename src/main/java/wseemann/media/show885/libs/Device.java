/*
 * Returns the ANDROID_ID secure setting, which the tests set first and the jobs send as device_id.
 */
package wseemann.media.show885.libs;

import android.content.Context;
import android.provider.Settings;

public class Device {

    /**
     * This device's id, as the server knows it.
     */
    public static String getDeviceId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
