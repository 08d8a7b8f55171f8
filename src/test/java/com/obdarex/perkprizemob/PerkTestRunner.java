package com.obdarex.perkprizemob;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runner of every Robolectric test here: package backend stays with the JVM's class loader, so a test reads and
 * sets the state of the one running backend stand-in instead of a sandbox copy.
 */
public class PerkTestRunner extends RobolectricTestRunner {

	public PerkTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("backend.").build();
	}
}
