// Stands in for the device the app runs on: every device has an ANDROID_ID, Robolectric's has none, and no
// device ends the application with onTerminate.
package standin;

import android.provider.Settings;

import com.galdenix.bbwoo.BBWooApp;

public class DeviceApp extends BBWooApp {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        super.onCreate();
    }

    /** A device never calls this: Android does only in emulated processes, and Robolectric after each test. */
    @Override
    public void onTerminate() {
    }
}
