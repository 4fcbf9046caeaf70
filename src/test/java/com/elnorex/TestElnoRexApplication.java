package com.elnorex;

import com.parse.ParseTestSupport;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The Application of every Robolectric test: src/test/resources/robolectric.properties names it
 * (application=...), so no test has to remember anything. ElnoRexApplication.onCreate calls
 * Parse.initialize for each test, but the Parse SDK keeps static state in the JVM (Robolectric
 * reuses its class loader between tests); afterTest resets that state after every test of every
 * test class. A test that sets its own @Config(application = ...) loses this reset.
 */
public class TestElnoRexApplication extends ElnoRexApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestSupport.reset();
    }
}
