/*
 * Host fixes for Robolectric (SDK 35), installed for every test by robolectric.properties. The
 * main screen is a TabActivity whose tabs are activities that Android's own TabHost starts
 * through LocalActivityManager. Robolectric replaces TabActivity, ActivityGroup, TabHost and
 * TabSpec with fakes that start no tab activity; these empty shadows let Android's real code run
 * instead. On the way, ActivityThread asks SdkSandboxActivityAuthority whether the intent is an
 * SDK-sandbox activity, which Robolectric's package manager cannot answer: the answer is "no",
 * as on a device for every activity of this app.
 */
package stub;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class HostShadows {

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
