package torsalor.noza;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as this app's host. The app uses the Apache HttpClient that old Android shipped; here httpclient 4.5 stands in
 * for it, and android-all holds a few stray org.apache.http classes (its SSLSocketFactory among them) that would shadow
 * httpclient's own and break https. The sandbox takes that package whole from httpclient instead.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}

	/**
	 * Work a test started can post to the main looper just after the test ends. Robolectric drops what is queued when it resets,
	 * but a post that arrives later runs in the next test's setUp, before an Application exists, where a toast or a layout throws.
	 * So the main looper runs on for a moment here, with the app still in place; what a late post throws is dropped, as the reset
	 * would have dropped it.
	 */
	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			final Method idle = Class.forName("org.robolectric.shadows.ShadowLooper", true, Thread.currentThread().getContextClassLoader())
					.getMethod("idleMainLooper");
			for (int i = 0; i < 5; i++) {
				Thread.sleep(60);
				idle.invoke(null);
			}
		} catch (Throwable e) {
		} finally {
			super.afterTest(method, bootstrappedMethod);
		}
	}
}
