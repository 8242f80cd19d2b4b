// Stands in for the device the app runs on: every device has an ANDROID_ID, Robolectric's has none; a device
// starts each process afresh and creates the manifest's content providers before the application's onCreate, which
// Robolectric does not; and no device ends the application with onTerminate.
package standin;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.presentation.image.PhotoManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.shadows.ShadowContentResolver;

public class DeviceApp extends BBWooApp {
    @Override
    public void onCreate() {
        // The same fixed ANDROID_ID comes back in every run, whereas on Android 8.0 and later a
        // device gives each app signing key and user its own value.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        try {
            newProcess();
            // Every provider the package lists is created here, in list order, whereas a device
            // skips disabled ones and those of another process and orders the rest by initOrder.
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
                ShadowContentResolver.registerProviderInternal(info.authority, provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /**
     * Robolectric runs the tests of a class in one JVM, where static state outlives a test: the process lifecycle (its
     * counts and observers), FileProvider's paths and the camera's file uri (both under the last test's data dir)
     * start again as in a new process.
     */
    private static void newProcess() throws ReflectiveOperationException {
        // Only the statics reset below start afresh; all other static state still outlives the
        // test, unlike in a new process.
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        field(ProcessLifecycleOwner.class, "mStartedCounter").set(owner, 0);
        field(ProcessLifecycleOwner.class, "mResumedCounter").set(owner, 0);
        field(ProcessLifecycleOwner.class, "mPauseSent").set(owner, true);
        field(ProcessLifecycleOwner.class, "mStopSent").set(owner, true);
        field(ProcessLifecycleOwner.class, "mRegistry").set(owner, new LifecycleRegistry(owner));
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        field(PhotoManager.class, "uploadPhotoUri").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A device never calls this: Android does only in emulated processes, and Robolectric after each test. */
    @Override
    public void onTerminate() {
    }
}
