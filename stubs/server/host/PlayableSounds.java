/*
 * Host part, not the app's: Robolectric's MediaPlayer knows no sound file unless told about it, so
 * MediaPlayer.create returns null where a device plays the app's raw sound (res/raw/msgcome.wav).
 * This shadow lets every sound the app creates be played, as a device would.
 */
package host;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class PlayableSounds extends ShadowMediaPlayer {

	@Implementation
	protected static MediaPlayer create(Context context, int resid) {
		// Each call replaces, for every source, any MediaInfoProvider a test had set.
		setMediaInfoProvider(source -> new MediaInfo());
		return ShadowMediaPlayer.create(context, resid);
	}
}
