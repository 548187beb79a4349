/*
 * Launches the app's first launcher activity under Robolectric, then feeds it each input line as a
 * command through step, which runs the command and calls settle. Settle repeatedly idles the main
 * looper and acts for the system on what the app asked: it starts, finishes, focuses and returns
 * results between the activities on the stack, runs services and requested syncs, and reports
 * toasts. It stops after a round in which nothing happened, or after 50 rounds. The Entry list is
 * the back stack, and its request codes carry results back in finish. Every message collected in
 * notes is printed before the top screen's dump.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StoreAddress;
import store.StoreServer;

/**
 * Device stand-in: runs the app in Robolectric as a phone would and drives it with commands read
 * from standard input, one a line; after each command it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Phone {
	public static void main(String[] args) throws IOException {
		// the store stand-in on a free loopback port, unless -Dprimebook.store names a running one
		String store = System.getProperty(StoreAddress.PROPERTY);
		StoreAddress.set(store != null ? store : StoreServer.start(0, new File("stubs/store/books")).address());
		// a spinner tells its listener of a selection at layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Result result = new JUnitCore().run(Phone.class);
		for (Failure f : result.getFailures()) System.out.println("FAILED: " + f.getTrace());
		System.out.flush();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** An activity of the back stack and the request code it was started for (-1: none). */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final List<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> syncRequests = new HashMap<>();
	/** Messages from other threads and from the system side, printed with the next screen. */
	private final Queue<String> notes = new ConcurrentLinkedQueue<>();
	/** Work that other threads hand to the main thread. */
	private final Queue<Runnable> posted = new ConcurrentLinkedQueue<>();
	private Application app;
	private String pkg;
	private Screen screen;
	private int toasts;
	private Service syncService;
	private Entry focused;
	private int startId;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		// a phone with a microphone and mounted external storage, in the locale that -Dphone.locale gives (e.g. ja-rJP)
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// every sound file plays for 3 seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		if (System.getProperty("phone.locale") != null) {
			RuntimeEnvironment.setQualifiers("+" + System.getProperty("phone.locale"));
		}
		screen = new Screen(app.getResources(), pkg);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		if (launchers.isEmpty()) {
			System.out.println("no MAIN/LAUNCHER activity in the manifest");
			return;
		}
		// Only the first launcher activity the package manager lists is started, while a phone's
		// launcher offers each one it finds.
		main.setClassName(pkg, launchers.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		System.out.println("> launch " + main.getComponent().getShortClassName());
		step(() -> start(main, -1));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
			String command = line.trim();
			if (command.isEmpty() || command.startsWith("#")) continue;
			System.out.println("> " + command);
			step(() -> command(command));
		}
		System.out.println(stack.isEmpty() ? "(app closed)" : "(end of input)");
	}

	private interface Action {
		void run() throws Exception;
	}

	/** Runs one command, lets the app and the phone react, and prints the screen. */
	private void step(Action action) {
		try {
			action.run();
			settle();
		} catch (Refused r) {
			notes.add("error: " + r.getMessage());
		} catch (Throwable t) {
			notes.add("error: " + trace(t));
			try {
				settle();
			} catch (Throwable t2) {
				notes.add("error: " + trace(t2));
			}
		}
		for (String note; (note = notes.poll()) != null; ) System.out.println(note);
		if (!stack.isEmpty()) System.out.print(screen.dump(top()));
		System.out.flush();
	}

	/** A command the phone cannot carry out; printed without a stack trace. */
	private static class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	/** The exception with its causes, each with its frames down to the phone's own. */
	private static String trace(Throwable t) {
		StringBuilder sb = new StringBuilder();
		for (Throwable c = t; c != null; c = c.getCause()) {
			sb.append(c == t ? "" : "caused by: ").append(c).append('\n');
			StackTraceElement[] st = c.getStackTrace();
			for (int i = 0; i < Math.min(12, st.length) && !st[i].getClassName().startsWith("device."); i++) {
				sb.append("    at ").append(st[i]).append('\n');
			}
		}
		return sb.toString().trim();
	}

	private Activity top() {
		return stack.get(stack.size() - 1).controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		String arg = w.length > 1 ? w[1] : "";
		String rest = w.length > 2 ? w[2] : "";
		String tail = line.substring(w[0].length()).trim();
		switch (w[0]) {
			case "tap": click(view(tail)); break;
			case "longpress": {
				View v = view(tail);
				if (v.getParent() instanceof AdapterView) v.getParent().showContextMenuForChild(v);
				else if (!v.performLongClick()) press(v, 4000);
				break;
			}
			case "swipe": swipe(view(arg), rest.equals("left")); break;
			// The text is replaced at once with setText, so no key events or input method are
			// involved as with typing on a phone; listeners for text changes still run.
			case "type": view(arg, EditText.class).setText(rest); break;
			case "check": {
				CompoundButton b = view(arg, CompoundButton.class);
				if (b.isChecked() != rest.equals("on")) b.performClick();
				break;
			}
			case "radio": view(arg, RadioButton.class).performClick(); break;
			case "select": select(view(arg, AdapterView.class), rest); break;
			case "seek": seek(view(arg, SeekBar.class), Integer.parseInt(rest)); break;
			case "date": {
				String[] d = rest.split("-");
				view(arg, DatePicker.class).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
				break;
			}
			case "menu": menu(tail); break;
			case "context": context(arg, rest); break;
			case "popup": choose(tail); break;
			case "back": back(); break;
			case "wait": pass(Long.parseLong(arg)); break;
			case "shot": Screen.shot(top(), arg); notes.add("saved " + arg); break;
			default: throw new Refused("unknown command: " + w[0]);
		}
	}

	private static final Pattern ITEM = Pattern.compile("(.+):(\\d+)(?:/(.+))?");

	/**
	 * The view shown with that id name or text; "<list id>:<position>" is an item of an AdapterView,
	 * and "<list id>:<position>/<id|text>" a view in that item.
	 */
	private View view(String target) {
		List<View> windows = Screen.windows(top());
		Matcher m = ITEM.matcher(target);
		View list = m.matches() ? screen.find(windows, m.group(1)) : null;
		if (list instanceof AdapterView) {
			View child = child((AdapterView<?>) list, Integer.parseInt(m.group(2)));
			if (child == null) throw new Refused("item " + m.group(2) + " of " + m.group(1) + " is not shown");
			View inner = m.group(3) == null ? child : screen.find(List.of(child), m.group(3));
			if (inner == null) throw new Refused("no view shown in item " + m.group(2) + ": " + m.group(3));
			return inner;
		}
		View v = screen.find(windows, target);
		if (v == null) throw new Refused("no view shown: " + target);
		return v;
	}

	private <T> T view(String target, Class<T> type) {
		View v = view(target);
		if (!type.isInstance(v)) throw new Refused(target + " is a " + v.getClass().getSimpleName() + "; this needs a " + type.getSimpleName());
		return type.cast(v);
	}

	private static View child(AdapterView<?> av, int position) {
		if (position < av.getFirstVisiblePosition() || position > av.getLastVisiblePosition()) {
			av.setSelection(position);
			idle();
		}
		return av.getChildAt(position - av.getFirstVisiblePosition());
	}

	/** A tap: the view or its nearest clickable ancestor is clicked; an item of an AdapterView is item-clicked. */
	private void click(View v) throws Exception {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (!c.isEnabled()) {
				notes.add("(disabled)");
				return;
			}
			// A clickable view only gets performClick, with no touch events, so its touch
			// listeners and pressed state see nothing, unlike a real tap.
			if (c.isClickable() || c.hasOnClickListeners()) {
				c.performClick();
				return;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) c.getParent();
				int position = av.getPositionForView(c);
				av.performItemClick(c, position, av.getItemIdAtPosition(position));
				return;
			}
		}
		// nothing clickable: a finger on the view, for views that only listen to touches
		press(v, 0);
	}

	/** A finger on the middle of the view for that long, sent through its window. */
	private void press(View v, long ms) throws Exception {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(v.getRootView(), t, t, MotionEvent.ACTION_DOWN, x, y);
		pass(ms);
		touch(v.getRootView(), t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
	}

	/** A fling across the view, sent through its window as the touch screen would. */
	private static void swipe(View v, boolean left) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float y = at[1] + v.getHeight() / 2f;
		float from = at[0] + v.getWidth() * (left ? 0.85f : 0.15f);
		float to = at[0] + v.getWidth() * (left ? 0.15f : 0.85f);
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		touch(root, t, t, MotionEvent.ACTION_DOWN, from, y);
		for (int i = 1; i <= 10; i++) touch(root, t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
		touch(root, t, t + 100, MotionEvent.ACTION_UP, to, y);
	}

	private static void touch(View root, long down, long time, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	private void select(AdapterView<?> av, String item) {
		int position = -1;
		if (item.matches("\\d+")) position = Integer.parseInt(item);
		for (int i = 0; position < 0 && i < av.getCount(); i++) {
			if (item.equals(String.valueOf(av.getItemAtPosition(i)))) position = i;
		}
		for (int i = 0; position < 0 && i < av.getChildCount(); i++) {
			if (screen.find(List.of(av.getChildAt(i)), item) != null) position = av.getFirstVisiblePosition() + i;
		}
		if (position < 0) throw new Refused("no item " + item);
		if (av instanceof Spinner) {
			av.setSelection(position);
		} else {
			av.performItemClick(child(av, position), position, av.getItemIdAtPosition(position));
		}
	}

	/** Moves the bar as a finger would: start tracking, a change from the user, stop tracking. */
	private static void seek(SeekBar bar, int value) throws Exception {
		Method start = AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch");
		Method stop = AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch");
		Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
		start.setAccessible(true);
		stop.setAccessible(true);
		set.setAccessible(true);
		start.invoke(bar);
		set.invoke(bar, value, true, false);
		stop.invoke(bar);
	}

	private void menu(String item) {
		Activity a = top();
		// A new menu is built and onCreatePanelMenu runs on every menu command, while a phone
		// creates the options menu once and rebuilds it only after it is invalidated.
		MenuBuilder menu = new MenuBuilder(a);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem i) {
				return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, i);
			}

			@Override
			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// a phone shows no menu when the activity declines to prepare it
		if (!a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) throw new Refused("no menu is shown");
		MenuItem found = find(menu, item);
		if (found == null) throw new Refused("no menu item " + item + "; the menu has " + titles(menu));
		menu.performItemAction(found, 0);
	}

	private MenuItem find(Menu menu, String item) {
		int id = screen.id(item);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem it = menu.getItem(i);
			if (it.isVisible() && (id != 0 && it.getItemId() == id || item.equals(String.valueOf(it.getTitle())))) return it;
			MenuItem sub = it.hasSubMenu() ? find(it.getSubMenu(), item) : null;
			if (sub != null) return sub;
		}
		return null;
	}

	private static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.add(String.valueOf(menu.getItem(i).getTitle()));
		return titles;
	}

	/** Opens the view's context menu (long press) and picks the item. */
	private void context(String target, String item) throws Exception {
		View v = view(target);
		if (v.getParent() instanceof AdapterView) v.getParent().showContextMenuForChild(v);
		else v.showContextMenu();
		idle();
		choose(item);
	}

	/** Clicks an item (list entry, menu entry or button) of the window on top, which must not be the activity's. */
	private void choose(String item) throws Exception {
		List<View> windows = Screen.windows(top());
		if (windows.size() < 2) throw new Refused("no dialog or popup is shown");
		int id = screen.id(item);
		View list = Screen.search(windows.get(0), x -> x instanceof AdapterView);
		if (list != null) {
			AdapterView<?> av = (AdapterView<?>) list;
			for (int i = 0; i < av.getCount(); i++) {
				Object o = av.getItemAtPosition(i);
				if (o instanceof MenuItem && (id != 0 && ((MenuItem) o).getItemId() == id || item.equals(String.valueOf(((MenuItem) o).getTitle())))
						|| item.equals(String.valueOf(o))) {
					av.performItemClick(child(av, i), i, av.getItemIdAtPosition(i));
					return;
				}
			}
		}
		View v = screen.find(windows.subList(0, 1), item);
		if (v == null) throw new Refused("no item " + item + " in the window on top");
		click(v);
	}

	/** The back key, to the window on top (an activity's goes through its onKeyDown and onKeyUp). */
	private void back() {
		View w = Screen.windows(top()).get(0);
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Lets time pass: the clock moves and the app's background threads get the same real time. */
	private void pass(long ms) throws Exception {
		for (long done = 0; done < ms; done += 100) {
			long slice = Math.min(100, ms - done);
			Thread.sleep(slice);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
			settle();
			if (!stack.isEmpty()) Screen.draw(top());
		}
	}

	// The phone's part: activities, services, syncs and toasts the app asks for.

	private void settle() throws Exception {
		for (int round = 0; round < 50 && !stack.isEmpty(); round++) {
			idle();
			boolean busy = false;
			ShadowActivity s = shadowOf(top());
			List<ShadowActivity.IntentForResult> started = new ArrayList<>();
			for (ShadowActivity.IntentForResult r; (r = s.getNextStartedActivityForResult()) != null; ) started.add(0, r);
			while (s.getNextStartedActivity() != null) {
			}
			for (ShadowActivity.IntentForResult r : started) {
				start(r.intent, r.requestCode);
				busy = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					finish(i);
					busy = true;
				}
			}
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) startService(i);
			for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; busy = true) stopService(i);
			for (String name : new ArrayList<>(services.keySet())) {
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(new Intent().setClassName(pkg, name));
			}
			for (Runnable r; (r = posted.poll()) != null; busy = true) r.run();
			busy |= focus();
			busy |= syncs();
			List<Toast> shown = shadowOf(app).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				notes.add("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
			}
			if (!busy) return;
		}
	}

	/** The window on top has the focus: the top activity's, unless a dialog or popup is over it. */
	private boolean focus() {
		Entry want = stack.isEmpty() || Screen.windows(top()).size() > 1 ? null : stack.get(stack.size() - 1);
		if (want == focused) return false;
		if (focused != null && stack.contains(focused)) focused.controller.windowFocusChanged(false);
		focused = want;
		if (want != null) want.controller.windowFocusChanged(true);
		return true;
	}

	private void start(Intent intent, int requestCode) throws Exception {
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		// An activity of another app is not opened as it would be on a phone. It is only noted,
		// and only a for-result GET_CONTENT request for an image gets an answer, from pickPicture.
		if (ri == null || !pkg.equals(ri.activityInfo.packageName)) {
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			notes.add("started: " + intent.toUri(0) + (inner != null ? " with " + inner.toUri(0) : "")
					+ (requestCode >= 0 ? " for result " + requestCode : ""));
			Intent asked = inner != null ? inner : intent;
			if (requestCode >= 0 && Intent.ACTION_GET_CONTENT.equals(asked.getAction())
					&& asked.getType() != null && asked.getType().startsWith("image/")) {
				pickPicture(requestCode);
			}
			return;
		}
		String name = ri.activityInfo.name;
		int clearFrom = -1;
		// Only intent flags are read. Manifest launch modes such as singleTop or singleTask and
		// other flags such as FLAG_ACTIVITY_SINGLE_TOP are not honored, so without a clear flag
		// every start pushes a new instance.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			clearFrom = 0;
		} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size() && clearFrom < 0; i++) {
				if (stack.get(i).controller.get().getClass().getName().equals(name)) clearFrom = i;
			}
		}
		Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null) previous.controller.pause();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent).setComponent(new ComponentName(pkg, name)));
		notes.add("activity: " + cls.getSimpleName());
		c.setup();
		if (previous != null) previous.controller.stop();
		for (int i = stack.size() - 1; clearFrom >= 0 && i >= clearFrom; i--) {
			stack.remove(i).controller.destroy();
		}
		stack.add(new Entry(c, requestCode));
	}

	/** The system's picture picker: answers with the URI of a small picture that the phone writes. */
	private void pickPicture(int requestCode) throws IOException {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		File file = new File(folder, "picture.png");
		// No one picks anything: the answer is always this generated 96 by 96 picture, written
		// again over the same file, with RESULT_OK.
		Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(255, 160, 0));
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.fromFile(file);
		notes.add("picked: " + uri);
		shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The activity finished: it goes, and the one under it comes back with the result it asked for. */
	private void finish(int index) {
		Entry gone = stack.remove(index);
		Activity a = gone.controller.get();
		notes.add("finished: " + a.getClass().getSimpleName());
		boolean wasTop = index == stack.size();
		if (wasTop) gone.controller.pause();
		if (wasTop && !stack.isEmpty()) {
			Entry back = stack.get(stack.size() - 1);
			back.controller.restart();
			if (gone.requestCode >= 0) {
				shadowOf(back.controller.get()).callOnActivityResult(gone.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			back.controller.resume();
		}
		if (wasTop) gone.controller.stop();
		// As the phone does on destroy, close the windows the activity left open.
		List<View> windows = Screen.windows(a);
		for (View w : windows.subList(0, windows.size() - 1)) {
			a.getWindowManager().removeViewImmediate(w);
			notes.add("closed a window left open by " + a.getClass().getSimpleName());
		}
		gone.controller.destroy();
	}

	private void startService(Intent intent) throws Exception {
		ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
		if (ri == null || !pkg.equals(ri.serviceInfo.packageName)) {
			notes.add("service not found: " + intent.toUri(0));
			return;
		}
		String name = ri.serviceInfo.name;
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			c = Robolectric.buildService(cls, intent).create();
			services.put(name, c);
		}
		notes.add("service: " + name.substring(name.lastIndexOf('.') + 1) + (intent.getAction() != null ? " " + intent.getAction() : ""));
		c.withIntent(intent).startCommand(0, ++startId);
	}

	private void stopService(Intent intent) {
		ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
		ServiceController<? extends Service> c = ri == null ? null : services.remove(ri.serviceInfo.name);
		if (c != null) {
			c.destroy();
			notes.add("service stopped: " + c.get().getClass().getSimpleName());
		}
	}

	/** Runs the syncs the app requested (ContentResolver.requestSync) through its SyncAdapter service. */
	private boolean syncs() throws Exception {
		boolean any = false;
		PackageManager pm = app.getPackageManager();
		ProviderInfo[] providers = pm.getPackageInfo(pkg, PackageManager.GET_PROVIDERS).providers;
		for (Account account : AccountManager.get(app).getAccounts()) {
			for (int p = 0; providers != null && p < providers.length; p++) {
				String authority = providers[p].authority;
				ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, false);
				String key = account + "/" + authority;
				if (status == null || status.syncRequests <= syncRequests.getOrDefault(key, 0)) continue;
				syncRequests.put(key, status.syncRequests);
				any = true;
				sync(account, authority, status, key);
			}
		}
		return any;
	}

	private void sync(Account account, String authority, ShadowContentResolver.Status status, String key) throws Exception {
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(pkg);
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
		if (found.isEmpty()) {
			notes.add("sync requested for " + authority + ", but the app has no service for android.content.SyncAdapter");
			status.syncRequests = 0;
			syncRequests.put(key, 0);
			SyncStatusShadow.notifyObservers();
			return;
		}
		if (syncService == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
			syncService = Robolectric.buildService(cls, intent).create().get();
		}
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(syncService.onBind(intent));
		notes.add("sync started: " + authority + " for " + account.name);
		SyncStatusShadow.setActive(account, authority, true);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			adapter.startSync(new ISyncContext.Stub() {
				@Override
				public void sendHeartbeat() {
				}

				@Override
				public void onFinished(SyncResult result) {
					notes.add("sync finished: " + result);
					// No longer active, nor pending.
					posted.add(() -> {
						status.syncRequests = 0;
						syncRequests.put(key, 0);
						SyncStatusShadow.setActive(account, authority, false);
					});
				}
			}, authority, account, status.syncExtras == null ? new Bundle() : status.syncExtras);
		} finally {
			ShadowBinder.setCallingUid(Process.myUid());
		}
	}
}
