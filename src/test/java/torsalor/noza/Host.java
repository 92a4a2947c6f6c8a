package torsalor.noza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests and the launcher: the backend stand-in, mounted storage, starting Noza, reading the screen. */
public class Host {

	private static Process backend;

	/** Starts stubs/server/server.py on 127.0.0.1:80 with a fresh data folder, unless one already answers there. */
	public static synchronized void startBackend() throws Exception {
		if (backend != null || answers()) return;
		final File data = Files.createTempDirectory("noza-backend").toFile();
		backend = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "80", "--data", data.getPath())
				.redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		for (int i = 0; i < 200 && !answers(); i++) Thread.sleep(100);
		System.setProperty("javax.net.ssl.trustStore", new File(data, "truststore.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		if (!answers()) throw new IllegalStateException("backend stand-in did not start, see " + data + "/server.log");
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		if (url != null) intent.setData(Uri.parse(url));
		return Robolectric.buildActivity(Noza.class, intent).setup();
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds (background threads run meanwhile); false on time-out. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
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
