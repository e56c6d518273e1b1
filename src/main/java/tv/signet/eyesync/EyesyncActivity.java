/*
 * Base activity for the app's screens: it plays one pair of slide animations when a screen opens
 * and another pair when it finishes.
 */
package tv.signet.eyesync;

import android.app.Activity;
import android.os.Bundle;

public class EyesyncActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.in_left_right, R.anim.in_right_left);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.out_left_right, R.anim.out_right_left);
    }
}
