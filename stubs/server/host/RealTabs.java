/*
 * Host part, not the app's: Robolectric's own TabActivity and TabHost shadows keep a detached
 * TabHost and never start the tabs' activities. These shadows hand every call back to the
 * platform's code, so that MainTab builds and runs its tabs as on a device. A tab's finish() goes
 * to its parent, as on a device (Robolectric's own only marks the child finished).
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class RealTabs {

	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@RealObject
		Activity activity;

		@Implementation
		protected void finish() {
			if (activity.getParent() != null) {
				activity.getParent().finishFromChild(activity);
			} else {
				super.finish();
			}
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
		@RealObject
		TabActivity real;

		@Implementation
		protected TabHost getTabHost() {
			return reflector(TabActivityReflector.class, real).getTabHost();
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return reflector(TabActivityReflector.class, real).getTabWidget();
		}
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
		@RealObject
		TabHost real;

		@Implementation
		protected TabHost.TabSpec newTabSpec(String tag) {
			return reflector(TabHostReflector.class, real).newTabSpec(tag);
		}

		@Implementation
		protected void addTab(TabHost.TabSpec spec) {
			reflector(TabHostReflector.class, real).addTab(spec);
		}

		@Implementation
		protected void setCurrentTab(int index) {
			reflector(TabHostReflector.class, real).setCurrentTab(index);
		}

		@Implementation
		protected void setCurrentTabByTag(String tag) {
			reflector(TabHostReflector.class, real).setCurrentTabByTag(tag);
		}

		@Implementation
		protected int getCurrentTab() {
			return reflector(TabHostReflector.class, real).getCurrentTab();
		}

		@Implementation
		protected String getCurrentTabTag() {
			return reflector(TabHostReflector.class, real).getCurrentTabTag();
		}

		@Implementation
		protected void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
			reflector(TabHostReflector.class, real).setOnTabChangedListener(l);
		}

		@Implementation
		protected android.view.View getCurrentView() {
			return reflector(TabHostReflector.class, real).getCurrentView();
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return reflector(TabHostReflector.class, real).getTabWidget();
		}
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
		@RealObject
		TabHost.TabSpec real;

		@Implementation
		protected TabHost.TabSpec setIndicator(android.view.View view) {
			return reflector(TabSpecReflector.class, real).setIndicator(view);
		}

		@Implementation
		protected TabHost.TabSpec setContent(android.content.Intent intent) {
			return reflector(TabSpecReflector.class, real).setContent(intent);
		}

		@Implementation
		protected String getTag() {
			return reflector(TabSpecReflector.class, real).getTag();
		}
	}

	@ForType(TabHost.TabSpec.class)
	interface TabSpecReflector {
		@Direct
		TabHost.TabSpec setIndicator(android.view.View view);

		@Direct
		TabHost.TabSpec setContent(android.content.Intent intent);

		@Direct
		String getTag();
	}

	/** Starts each tab's activity through Robolectric, with the tab screen as its parent. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		@RealObject
		LocalActivityManager real;
		private final Map<String, Activity> started = new HashMap<String, Activity>();

		/**
		 * Unlike the platform's LocalActivityManager, a second call with an id already started
		 * returns that same activity whatever the new intent holds, and every new child is driven
		 * straight to resumed rather than to the manager's own current state.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Activity child = started.get(id);
			if (child == null) {
				@SuppressWarnings("unchecked")
				ActivityController<Activity> c = Robolectric.buildActivity(
						(Class<Activity>) classOf(intent), intent);
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				ReflectionHelpers.setField(c.get(), "mParent", parent);
				Shadows.shadowOf(c.get()).setParent(parent); // ShadowActivity answers getParent() itself
				child = c.create().start().postCreate(null).resume().get();
				started.put(id, child);
			}
			return child.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}

		/**
		 * Only explicit intents work here: the class comes from the intent's component, where the
		 * platform's LocalActivityManager resolves the intent to an activity through the package
		 * manager.
		 */
		private static Class<?> classOf(Intent intent) {
			try {
				return Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}

	@ForType(TabHost.class)
	interface TabHostReflector {
		@Direct
		TabHost.TabSpec newTabSpec(String tag);

		@Direct
		void addTab(TabHost.TabSpec spec);

		@Direct
		void setCurrentTab(int index);

		@Direct
		void setCurrentTabByTag(String tag);

		@Direct
		int getCurrentTab();

		@Direct
		String getCurrentTabTag();

		@Direct
		void setOnTabChangedListener(TabHost.OnTabChangeListener l);

		@Direct
		android.view.View getCurrentView();

		@Direct
		TabWidget getTabWidget();
	}
}
