/*
 * Runs AppSession through JUnit outside surefire and prints each failure's stack trace to standard
 * error. It exits with status 0 on success or 1 otherwise, and the explicit exit also ends the JVM
 * despite leftover threads.
 */
package com.ixlerel.dev470543.app722148;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app: runs {@link AppSession} (the player launched in Robolectric) and exits, since
 * Robolectric leaves non-daemon threads behind. `mvn -q test-compile exec:exec` runs it.
 */
public final class AppLauncher {
    private AppLauncher() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
