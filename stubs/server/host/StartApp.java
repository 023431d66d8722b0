/*
 * Host part, not the app's: the README's start command. Robolectric runs
 * only under a JUnit runner, so this launcher is a test class that surefire runs on request only
 * (mvn -q test -Dtest=StartApp [-Duc.id=... -Duc.password=...]). It starts the stand-in server, launches
 * the manifest's launcher activity, logs in when given an account, prints what the screen shows and
 * saves a screenshot under target/.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.LogingActivity;
import cn.com.galvevio.uc.ui.MainTab;

import java.io.FileOutputStream;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		UcTestSupport.server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		String id = System.getProperty("uc.id"), password = System.getProperty("uc.password");
		if (id == null || password == null) {
			System.out.println("== " + launcher.getSimpleName() + " (no -Duc.id / -Duc.password given)");
			print(login.getWindow().getDecorView(), "  ");
			save(login, "target/login.png");
			return;
		}
		ActivityController<LogingActivity> loging = UcTestSupport.pressLogin(login, id, password);
		Intent next = shadowOf(loging.get()).getNextStartedActivity();
		if (next == null) {
			System.out.println("== login failed, " + launcher.getSimpleName() + " shows:");
			shadowOf(login).receiveResult(shadowOf(login).peekNextStartedActivityForResult().intent,
					shadowOf(loging.get()).getResultCode(), shadowOf(loging.get()).getResultIntent());
			shadowOf(android.os.Looper.getMainLooper()).idle();
			print(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
			save(login, "target/login.png");
			return;
		}
		MainTab main = Robolectric.buildActivity(MainTab.class, next).setup().get();
		Thread.sleep(2000);
		UcTestSupport.waitFor("the screen to settle", () -> true);
		Presence p = UcClient.getInstance().getMyPresence();
		System.out.println("== MainTab: nick " + ((TextView) main.findViewById(R.id.textView_MyNick)).getText()
				+ ", status " + (p == null ? "offline" : p.getType() + "/" + p.getMode()));
		ExpandableListView list = main.getLocalActivityManager().getActivity("tab1")
				.findViewById(android.R.id.list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			System.out.println("  " + texts(a.getGroupView(g, true, null, list)));
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				System.out.println("    " + texts(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list)));
			}
			list.expandGroup(g);
		}
		UcTestSupport.waitFor("the list to draw", () -> true);
		save(main, "target/main.png");
	}

	private static void save(Activity activity, String file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
	}

	/** Prints the shown texts of a screen, one line per text view. */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0 || t.getHint() != null) {
				System.out.println(indent + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	/** The shown texts of a list row, joined. */
	private static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(b.length() > 0 ? " | " : "").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}
}
