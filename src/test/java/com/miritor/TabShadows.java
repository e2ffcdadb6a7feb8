package com.miritor;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;

/**
 * The host's part for the main screen, a TabActivity: Robolectric replaces TabActivity's
 * getTabHost and TabHost with fakes that never start a tab's activity. These shadows give back
 * the framework's TabActivity and TabHost, and run each tab's activity as a child of the
 * TabActivity the way LocalActivityManager does on a device: created when its tab is first
 * shown, resumed while it is the current tab of a resumed group, stopped with the group.
 * Use with @Config(shadows = {TabShadows.Group.class, TabShadows.Host.class,
 * TabShadows.Spec.class, TabShadows.Children.class}).
 */
public class TabShadows {

	@Implements(TabActivity.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(LocalActivityManager.class)
	public static class Children {
		@RealObject LocalActivityManager real;
		final LinkedHashMap<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<>();
		/** per tab: 0 created, 1 started, 2 resumed, 3 stopped */
		final LinkedHashMap<String, Integer> states = new LinkedHashMap<>();
		String current;
		boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			if (!tabs.containsKey(id)) {
				ActivityController<? extends Activity> tab = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				ReflectionHelpers.setField(tab.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				tabs.put(id, tab.create());
				states.put(id, 0);
			}
			if (resumed && !id.equals(current)) {
				pause();
				current = id;
				resume();
			}
			current = id;
			return tabs.get(id).get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : tabs.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return tabs.containsKey(id) ? tabs.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			pause();
		}

		@Implementation
		protected void dispatchStop() {
			for (String id : tabs.keySet()) {
				if (states.get(id) == 1) {
					tabs.get(id).stop();
					states.put(id, 3);
				}
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> tab : tabs.values()) {
				tab.destroy();
			}
		}

		private void resume() {
			if (current == null || states.get(current) == 2) return;
			ActivityController<? extends Activity> tab = tabs.get(current);
			if (states.get(current) == 0) tab.start().postCreate(null);
			if (states.get(current) == 3) tab.restart();
			tab.resume();
			states.put(current, 2);
		}

		private void pause() {
			if (current != null && states.get(current) == 2) {
				tabs.get(current).pause();
				states.put(current, 1);
			}
		}
	}
}
