/*
 * Hosts an ApplicationListener in a real LWJGL3 window while a test script drives it from a second
 * thread. run blocks the calling thread inside the Lwjgl3Application loop. Meanwhile a daemon
 * driver thread waits for create() to finish, runs the script, records any failure and then asks
 * the application to exit. onGl and waitUntil are for the script: they hand work to the render
 * thread with postRunnable and block until it answers, so calling them on the render thread itself
 * can only time out.
 */
package xyz.torravia.testing;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs a listener in a real LWJGL3 window (Xvfb in CI) on the test thread while a script drives it. */
public final class GlWindow {
    /**
     * Like Runnable but may throw checked exceptions; whatever it throws is rethrown by run on the
     * caller's thread.
     */
    public interface Script {
        void run() throws Exception;
    }

    private GlWindow() {
    }

    /** Returns when the application has exited: by itself, or after the script ends. */
    public static void run(ApplicationListener listener, Lwjgl3WindowListener windowListener, Script script)
            throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Counted down only after listener.create() returns, so the script never sees a
        // half-created listener; without it within 30 seconds the driver records an
        // AssertionError.
        CountDownLatch created = new CountDownLatch(1);
        Thread driver = new Thread(() -> {
            try {
                if (!created.await(30, TimeUnit.SECONDS)) throw new AssertionError("the window was not created");
                script.run();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                // Exit is posted so that it runs on the render thread; it is posted after success
                // and failure alike, and that is what lets the constructor below return.
                if (Gdx.app != null) Gdx.app.postRunnable(() -> Gdx.app.exit());
            }
        }, "test-driver");
        driver.setDaemon(true);
        driver.start();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.disableAudio(true);
        if (windowListener != null) config.setWindowListener(windowListener);
        // The constructor runs the render loop on this thread and returns only once the
        // application has exited.
        new Lwjgl3Application(new ApplicationListener() {
            @Override public void create() { listener.create(); created.countDown(); }
            @Override public void resize(int width, int height) { listener.resize(width, height); }
            @Override public void render() { listener.render(); }
            @Override public void pause() { listener.pause(); }
            @Override public void resume() { listener.resume(); }
            @Override public void dispose() { listener.dispose(); }
        }, config);
        // If the application exited on its own while the script still runs, a failure recorded
        // after this 10 second wait is not seen.
        driver.join(10_000);
        if (failure.get() instanceof Exception e) throw e;
        if (failure.get() instanceof Error e) throw e;
    }

    /** Runs a task on the render thread and waits for its result. */
    public static <T> T onGl(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // After 10 seconds this throws TimeoutException; an exception from the task arrives
        // wrapped in ExecutionException.
        return result.get(10, TimeUnit.SECONDS);
    }

    public static void onGl(Runnable task) throws Exception {
        onGl(() -> {
            task.run();
            return null;
        });
    }

    /** Polls a condition on the render thread until it holds; fails after {@code timeoutMs}. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The deadline is checked only after a false result, so the condition always runs at least
        // once; with timeoutMs 200 and 50 ms sleeps it is polled about five times.
        while (!onGl(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
