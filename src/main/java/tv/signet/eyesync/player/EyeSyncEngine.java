/*
 * Wraps the native streaming library, which is loaded once when the class is first used, and
 * supplies it with the device's audio output figures. The player reads the output sample rate and
 * the frames per buffer here and passes them to initStream. initStream runs the stream on the
 * calling thread until stopStream ends it.
 */
package tv.signet.eyesync.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

class EyeSyncEngine {
	private static final String EYESYNC_LIB = "eyesync";
	private static EyeSyncEngine mInstance;

	static {
		System.loadLibrary(EYESYNC_LIB);
	}

	public int getMinBufferSize(int sampleRateInHz, int channelCount) {
		return AudioTrack.getMinBufferSize(sampleRateInHz, channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
	}

	@SuppressLint("NewApi")
	public int getNativeOutputSampleRate(Context context) {
		// From API 17 the rate comes as a string property of AudioManager and is parsed to an int.
		// Older devices fall back to AudioTrack's native rate for the system stream.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Integer.parseInt(((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)) : AudioTrack
				.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
	}
	
	public boolean hasAudioLowLatencyFeature(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
	}

	@SuppressLint("NewApi")
	public int getNativeOutputFramesPerBuffer(Context context) {
		// Before API 17 there is no such property, so 0 is passed on.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Integer.parseInt(((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)) : 0;
	}

	public native int initStream(String unicastIp, int unicastPort, String multicastIp, int multicastPort, int sampleRate, int samplesPerBuffer);

	public native void stopStream();
}
