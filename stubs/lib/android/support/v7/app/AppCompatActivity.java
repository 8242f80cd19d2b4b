// Stand-in for the old support library's AppCompatActivity, which no registry here serves: uCrop's activity
// extends it, so it must exist for UCrop to name that activity in the crop intent.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
