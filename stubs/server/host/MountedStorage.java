/*
 * Host part, not the app's: Robolectric reports the external storage as removed, while the phones
 * the app is made for have their SD card in (avatars and photos go there). This shadow reports it
 * mounted.
 */
package host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		// This is a fixed value, so a state set through ShadowEnvironment.setExternalStorageState
		// is no longer returned here.
		return Environment.MEDIA_MOUNTED;
	}
}
