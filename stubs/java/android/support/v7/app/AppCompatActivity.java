// Stand-in for the Android Support Library's AppCompatActivity (not served here): only what
// Permit uses, handed on to the platform's own Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty: no AppCompat delegate or theme check.
 */
public class AppCompatActivity extends Activity {
}
