/*
 * Shows a start screen while the application refreshes networks and channels, then opens
 * MainActivity. If the player service is already running in the foreground, it goes straight to
 * MainActivity without a refresh. Otherwise it registers for state broadcasts, resets the
 * application state and starts a network refresh. The status text follows the refreshing states. A
 * done or location state unregisters the receiver and moves on, and Back cancels all refreshes.
 */
package tv.signet.eyesync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import tv.signet.eyesync.player.EyeSyncPlayerService;
import tv.signet.eyesync.util.EyeSyncUtils;

public class SplashActivity extends Activity {

	private EyesyncApplication mApplication;
	private TextView mStatusTxt;
	private BroadcastReceiver mApplicationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra(EyesyncApplication.EXTRA_STATE)){
				int state = intent.getIntExtra(EyesyncApplication.EXTRA_STATE, -1);
				onStateReceive(state);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (EyesyncApplication) getApplication();
		if(EyeSyncUtils.isServiceRunningInForeground(this, EyeSyncPlayerService.class)){
			Intent newIntent = new Intent(this, MainActivity.class);
			startActivity(newIntent);
			finish();
		}else{
			setContentView(R.layout.activity_splash);
			View logoImg = findViewById(R.id.logoImg);
			Animation blinkAnim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);
			logoImg.startAnimation(blinkAnim);
			mStatusTxt = (TextView)findViewById(R.id.statusTxt);
			mStatusTxt.setText(R.string.detecting_networks);
			IntentFilter filter = new IntentFilter(EyesyncApplication.ACTION_STATE_CHANGED);
			// Registered before cleanState and refreshNetworks so no state broadcast from the new
			// refresh is missed.
			registerReceiver(mApplicationReceiver, filter);
			mApplication.cleanState();
			mApplication.refreshNetworks();
		}
	}
	
	private void onStateReceive(int state){
		switch (state) {
		case EyesyncApplication.STATE_REFRESHING_NETWORK:
			mStatusTxt.setText(R.string.detecting_networks);
			break;
		case EyesyncApplication.STATE_REFRESHING_CHANNELS:
			mStatusTxt.setText(R.string.detecting_channels);
			break;
		// refresh finished
		case EyesyncApplication.STATE_DONE:
		case EyesyncApplication.STATE_REFRESHING_LOCATION:
			// Unregistered before finishing so a later broadcast cannot start MainActivity a
			// second time.
			unregisterReceiver(mApplicationReceiver);
			Intent newIntent = new Intent(this, MainActivity.class);
			startActivity(newIntent);
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by Back stops listening and cancels the refresh, so an abandoned refresh cannot
		// open the main screen afterwards.
		unregisterReceiver(mApplicationReceiver);
		mApplication.cancelAllRefreshes();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed before the refresh ends (a rotation) still holds the receiver.
		try {
			unregisterReceiver(mApplicationReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered by a finished state or Back, or never registered
		}
	}
}
