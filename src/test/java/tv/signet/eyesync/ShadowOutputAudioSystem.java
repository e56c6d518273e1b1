/*
 * Replaces the hidden AudioSystem's primary-output queries with fixed answers, so code that asks
 * AudioManager for output properties gets numbers instead of nothing.
 */
package tv.signet.eyesync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The host's audio output: the sample rate and frames per buffer that a phone reports through
 * AudioManager.getProperty, where Robolectric answers none.
 */
@Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
public class ShadowOutputAudioSystem extends ShadowAudioSystem {

	@Implementation
	protected static int getPrimaryOutputSamplingRate() {
		return 48000;
	}

	@Implementation
	protected static int getPrimaryOutputFrameCount() {
		// At 48000 Hz, 240 frames make a 5 ms buffer.
		return 240;
	}
}
