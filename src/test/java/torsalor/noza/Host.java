package torsalor.noza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Permission;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import torsalor.up.sns.user.Profile;
import torsalor.up.util.layout.ImagePicker;
import torsalor.up.util.layout.Inputer;
import torsalor.up.util.layout.ResourceButton;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests and the launcher: the backend stand-in, mounted storage, starting Noza, reading the screen. */
public class Host {

	private static Process backend;

	/** Starts stubs/server/server.py on 127.0.0.1:80 with a fresh data folder, unless one already answers there. */
	public static synchronized void startBackend() throws Exception {
		if (backend != null) return;
		if (answers()) {
			// One already running (README): its data folder, for the trust store, is in STANDIN_DATA as it reads it.
			if (System.getenv("STANDIN_DATA") != null) trust(new File(System.getenv("STANDIN_DATA")));
			return;
		}
		final File data = Files.createTempDirectory("noza-backend").toFile();
		backend = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "80", "--data", data.getPath())
				.redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		for (int i = 0; i < 200 && !answers(); i++) Thread.sleep(100);
		if (!answers()) throw new IllegalStateException("backend stand-in did not start, see " + data + "/server.log");
		trust(data);
	}

	/** The stand-in's self-signed certificate, for its https endpoints. */
	private static void trust(File data) {
		System.setProperty("javax.net.ssl.trustStore", new File(data, "truststore.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Starts Noza as a device would, with url (may be null) as the intent's data. */
	public static ActivityController<Noza> launch(String url) throws Exception {
		startBackend();
		System.clearProperty(EXITED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each test is a device of its own, so the stand-in gives it a new account.
		final TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		if (phone.getDeviceId() == null) shadowOf(phone).setDeviceId(UUID.randomUUID().toString());
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		if (url != null) intent.setData(Uri.parse(url));
		return Robolectric.buildActivity(Noza.class, intent).setup();
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds (background threads run meanwhile); false on time-out. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			run(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		run(Duration.ZERO);
		return condition.getAsBoolean();
	}

	/**
	 * The app's System.exit ends its process on a device; here it ends only what the looper was running, and is noted
	 * (in a system property: each Robolectric sandbox has a Host class of its own, the JVM one trap).
	 */
	public static boolean exited() {
		return Boolean.getBoolean(EXITED);
	}

	private static final String EXITED = "noza.exited";

	static {
		if (System.getSecurityManager() == null) System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement frame : new Throwable().getStackTrace()) {
					if (frame.getClassName().startsWith("torsalor.up.") || frame.getClassName().startsWith("torsalor.noza.") && !frame.getClassName().startsWith(Host.class.getName())) {
						System.setProperty(EXITED, "true");
						throw new SecurityException(EXITED);
					}
				}
			}
		});
	}

	private static void run(Duration time) {
		try {
			shadowOf(Looper.getMainLooper()).idleFor(time);
		} catch (SecurityException e) {
			if (!EXITED.equals(e.getMessage())) throw e; // else the process would be gone
		}
	}

	/** The top window: the last dialog still showing, else the activity's. */
	public static View top(Activity activity) {
		final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
		}
		return activity.getWindow().getDecorView();
	}

	/** The texts the view shows, in order. */
	public static List<String> texts(View view) {
		final List<String> rtn = new ArrayList<String>();
		collect(view, rtn);
		return rtn;
	}

	private static void collect(View view, List<String> rtn) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			final CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) rtn.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), rtn);
		}
	}

	/** The views of a type under root, in order. */
	public static <T> List<T> find(View root, Class<T> type) {
		final List<T> rtn = new ArrayList<T>();
		if (type.isInstance(root)) rtn.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) rtn.addAll(find(((ViewGroup) root).getChildAt(i), type));
		}
		return rtn;
	}

	/** The first shown text view under root whose text is text. */
	public static TextView text(View root, String text) {
		for (TextView view : find(root, TextView.class)) {
			if (view.isShown() && text.equals(String.valueOf(view.getText()).trim())) return view;
		}
		return null;
	}

	/** The first shown image view under root that shows the drawable resource id (a ResourceButton: its normal image). */
	public static ImageView image(View root, int id) throws Exception {
		final Field resource = ResourceButton.class.getDeclaredField("br");
		resource.setAccessible(true);
		for (ImageView view : find(root, ImageView.class)) {
			if (!view.isShown() || view.getDrawable() == null) continue;
			if (view instanceof ResourceButton ? ((ResourceButton.ButtonResource) resource.get(view)).normal == id
					: createdFrom(view) == id) return view;
		}
		return null;
	}

	private static int createdFrom(ImageView view) {
		try {
			return shadowOf(view.getDrawable()).getCreatedFromResId();
		} catch (RuntimeException e) {
			return 0; // native graphics keep no resource id
		}
	}

	/** A finger's tap on the middle of the view, given to its window as the screen would, then the looper runs. */
	public static void tap(View view) {
		press(view, 10);
	}

	/** A finger held on the middle of the view for millis (a long press past 500), given to its window, then lifted; the looper runs. */
	public static void press(View view, long millis) {
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final View root = view.getRootView();
		final long now = SystemClock.uptimeMillis();
		final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		run(Duration.ofMillis(millis));
		try {
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, x, y, 0));
		} catch (SecurityException e) {
			if (!EXITED.equals(e.getMessage())) throw e;
			return;
		}
		run(Duration.ZERO);
	}

	/** Fills in Register as a new user would (the photo as if picked) and sends it; true once the board is back. */
	public static boolean register(Noza noza, String name, String password) throws Exception {
		if (!waitFor(() -> text(top(noza), "Noza ~ " + noza.getString(R.string.registeraccount)) != null, 10000)) return false;
		final View form = top(noza);
		final List<Inputer> inputs = find(form, Inputer.class);
		inputs.get(0).setText(name);
		inputs.get(1).setText(password);
		tap(text(form, Profile.getSexName(noza, 2)));
		final File photo = new File(noza.getExternalFilesDir(null), "photo.png");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		find(form, ImagePicker.class).get(0).setIcon("file://" + photo.getPath());
		tap(image(form, R.drawable.button_ok));
		return waitFor(() -> !form.isShown(), 20000);
	}

	/** Draws the view into a PNG file. */
	public static void screenshot(View view, File file) throws Exception {
		final int width = view.getWidth() > 0 ? view.getWidth() : 480, height = view.getHeight() > 0 ? view.getHeight() : 800;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
