package com.alvovan.lib.server;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs Robolectric tests against the server stand-in. The stand-in is started before any app class
 * is loaded, so the app's base URLs (read once, from system properties) point at it; and it is
 * loaded outside Robolectric's sandbox, so the runner and every test share one instance.
 */
public class StandInRunner extends RobolectricTestRunner {

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandInServer.start();
        } catch (java.io.IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(StandInServer.class.getName())
                .build();
    }
}
