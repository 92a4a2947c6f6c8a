package torsalor.noza;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program the way a device would (README: "Start"): Noza with -Durl=... as the intent's data,
 * lets the first screen come up, prints its texts and saves target/screenshot.png. With -Dname=..., the new
 * user registers under that name first and the URL then comes in as a new intent.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		final String name = System.getProperty("name"), url = System.getProperty("url");
		final ActivityController<Noza> controller = Host.launch(name == null ? url : null);
		if (name != null) {
			Host.register(controller.get(), name, "secret1");
			if (url != null) controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		Host.waitFor(() -> false, Long.getLong("wait", 3000));
		final Noza noza = controller.get();
		for (String text : Host.texts(Host.top(noza))) System.out.println("screen: " + text);
		final File png = new File(System.getProperty("screenshot", "target/screenshot.png"));
		Host.screenshot(Host.top(noza), png);
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
