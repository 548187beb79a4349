package device;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** What the phone's screen shows: the windows on top, their views as text, lookup by id or text, screenshots. */
class Screen {
	private final Resources res;
	private final String pkg;

	Screen(Resources res, String pkg) {
		this.res = res;
		this.pkg = pkg;
	}

	/**
	 * The shown windows of the activity: its dialogs and popups (latest first; a dialog carries the
	 * activity's token, a popup the window token of the window it pops up from), then its own window.
	 */
	static List<View> windows(Activity top) {
		View own = top.getWindow().getDecorView();
		Set<IBinder> tokens = new HashSet<>(Arrays.asList(top.getWindow().getAttributes().token, own.getWindowToken()));
		tokens.remove(null);
		List<View> out = new ArrayList<>();
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (w != own && w.getLayoutParams() instanceof WindowManager.LayoutParams
					&& tokens.contains(((WindowManager.LayoutParams) w.getLayoutParams()).token)) {
				if (w.getVisibility() == View.VISIBLE) out.add(0, w);
				if (w.getWindowToken() != null) tokens.add(w.getWindowToken());
			}
		}
		out.add(own);
		return out;
	}

	int id(String name) {
		if (name.startsWith("android:")) return res.getIdentifier(name.substring(8), "id", "android");
		return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? res.getIdentifier(name, "id", pkg) : 0;
	}

	String name(View v) {
		if (v.getId() == View.NO_ID) return "-";
		if (v.getId() >>> 24 == 0) return "#" + v.getId();
		try {
			String p = res.getResourcePackageName(v.getId());
			return (p.equals("android") ? "android:" : "") + res.getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return "#" + v.getId();
		}
	}

	/** The first shown view in these windows with that id name, else with that text, else of that class. */
	View find(List<View> roots, String target) {
		int id = id(target);
		for (View root : roots) {
			View v = id != 0 ? search(root, x -> x.getId() == id) : null;
			if (v == null) v = search(root, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(target)
					|| target.equals(String.valueOf(x.getContentDescription())));
			if (v == null) v = search(root, x -> x.getClass().getSimpleName().equals(target));
			if (v != null) return v;
		}
		return null;
	}

	/** Visible, and not laid out beside its parent's shown area (as the other pages of a ViewPager are). */
	static boolean shown(View v) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (!(v.getParent() instanceof ViewGroup)) return true;
		ViewGroup p = (ViewGroup) v.getParent();
		return p.getWidth() == 0 || v.getRight() > p.getScrollX() && v.getLeft() < p.getScrollX() + p.getWidth();
	}

	static View search(View v, Predicate<View> p) {
		if (!shown(v)) return null;
		if (p.test(v)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = search(g.getChildAt(i), p);
				if (found != null) return found;
			}
		}
		return null;
	}

	String dump(Activity top) {
		StringBuilder sb = new StringBuilder();
		for (View w : windows(top)) {
			boolean own = w == top.getWindow().getDecorView();
			sb.append("[").append(own ? top.getClass().getSimpleName()
					: w.getClass().getSimpleName().equals("DecorView") ? "dialog" : "popup").append("]\n");
			View content = own ? w.findViewById(android.R.id.content) : null;
			dump(content != null ? content : w, 1, "", sb);
		}
		return sb.toString();
	}

	private void dump(View v, int depth, String prefix, StringBuilder sb) {
		if (!shown(v)) return;
		// Framework layouts without an app id and without a click listener only add depth.
		boolean plain = prefix.isEmpty() && v instanceof ViewGroup && !(v instanceof AdapterView) && !v.isClickable()
				&& (v.getId() == View.NO_ID || v.getId() >>> 24 != 0x7f) && !v.getClass().getName().startsWith(pkg);
		if (!plain) {
			sb.append("  ".repeat(depth)).append(prefix).append(line(v)).append('\n');
			depth++;
		}
		if (v instanceof Spinner) return;
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			for (int i = 0; i < av.getChildCount(); i++) {
				dump(av.getChildAt(i), depth, "[" + (av.getFirstVisiblePosition() + i) + "] ", sb);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth, "", sb);
		}
	}

	private String line(View v) {
		Class<?> c = v.getClass();
		while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
		StringBuilder sb = new StringBuilder(name(v)).append(' ').append(c.getSimpleName());
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			sb.append(' ').append(quote(t.getText()));
			if (t.length() == 0 && t.getHint() != null) sb.append(" hint=").append(quote(t.getHint()));
		}
		if (v instanceof Spinner) {
			View sel = ((Spinner) v).getSelectedView();
			View text = sel == null ? null : search(sel, x -> x instanceof TextView);
			sb.append(" sel=").append(text != null ? quote(((TextView) text).getText())
					: quote(String.valueOf(((Spinner) v).getSelectedItem())));
		}
		if (v instanceof AdapterView) sb.append(' ').append(((AdapterView<?>) v).getCount()).append(" items");
		if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
			sb.append(' ').append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
		}
		if (v instanceof Checkable && ((Checkable) v).isChecked()) sb.append(" checked");
		if (!v.isEnabled()) sb.append(" disabled");
		if (v.isSelected()) sb.append(" selected");
		return sb.toString();
	}

	private static String quote(CharSequence s) {
		String t = String.valueOf(s).replace("\n", "\\n");
		return "\"" + (t.length() > 60 ? t.substring(0, 57) + "..." : t) + "\"";
	}

	static void shot(Activity top, String file) throws Exception {
		Bitmap bitmap = draw(top);
		File f = new File(file).getAbsoluteFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Draws the activity's window and the windows over it as the phone shows them (this also moves scroll animations on). */
	static Bitmap draw(Activity top) {
		View own = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, own.getWidth()), Math.max(1, own.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		List<View> windows = windows(top);
		for (int i = windows.size() - 1; i >= 0; i--) {
			View w = windows.get(i);
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
			int x = 0, y = 0;
			if (w != own) {
				// Dialog themes ask for the dim behind them.
				TypedArray dim = w.getContext().obtainStyledAttributes(new int[] {android.R.attr.backgroundDimAmount, android.R.attr.backgroundDimEnabled});
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0 || dim.getBoolean(1, false)) {
					canvas.drawColor(Color.argb((int) (dim.getFloat(0, lp.dimAmount) * 255), 0, 0, 0));
				}
				dim.recycle();
				int[] at = new int[2];
				w.getLocationOnScreen(at);
				x = at[0];
				y = at[1];
				if (x == 0 && y == 0 && w.getClass().getSimpleName().equals("DecorView")) {
					x = (bitmap.getWidth() - w.getWidth()) / 2;
					y = (bitmap.getHeight() - w.getHeight()) / 2;
				}
			}
			dropAnimatedAway(w);
			canvas.save();
			canvas.translate(x, y);
			w.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	/**
	 * Robolectric runs view animations by itself and clears them when they end, but only drawing
	 * lets a parent drop a child that animated away (a replaced fragment's view): done here.
	 */
	private static void dropAnimatedAway(View v) {
		if (!(v instanceof ViewGroup)) return;
		ViewGroup g = (ViewGroup) v;
		List<View> gone = ReflectionHelpers.getField(g, "mDisappearingChildren");
		for (View c : gone == null ? new ArrayList<View>() : new ArrayList<>(gone)) {
			if (c.getAnimation() == null) {
				ReflectionHelpers.callInstanceMethod(g, "finishAnimatingView",
						ClassParameter.from(View.class, c), ClassParameter.from(Animation.class, null));
			}
		}
		for (int i = 0; i < g.getChildCount(); i++) dropAnimatedAway(g.getChildAt(i));
	}
}
