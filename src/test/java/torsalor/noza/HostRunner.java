package torsalor.noza;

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
}
