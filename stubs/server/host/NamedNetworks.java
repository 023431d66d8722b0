/*
 * Host part, not the app's: Robolectric's fake NetworkInfo has no type name (getTypeName() is null),
 * while a device names every network ("WIFI", "MOBILE"). UcClient compares these names to tell
 * whether its connection still runs, so this shadow gives each network the platform's name for its type.
 */
package host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(NetworkInfo.class)
public class NamedNetworks extends ShadowNetworkInfo {

	@Implementation
	protected String getTypeName() {
		return ConnectivityManager.getNetworkTypeName(getType());
	}
}
