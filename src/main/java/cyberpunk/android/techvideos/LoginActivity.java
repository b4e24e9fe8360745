/*
 * Declares an activity with no behaviour beyond what Activity provides.
 */
package cyberpunk.android.techvideos;

import android.app.Activity;

public class LoginActivity extends Activity {

}
