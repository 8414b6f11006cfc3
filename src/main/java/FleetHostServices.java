/*
 * Carries out the fleet UI's host-side effects on the desktop: opening a link in the browser,
 * copying text to the clipboard and playing an alert tone. Opening links and playing tones each
 * run on their own single daemon thread, so a slow browser launch or a blocking audio line never
 * stalls the caller. Clipboard writes are posted to the libGDX application thread. After close()
 * both workers refuse work, and later requests are dropped without error.
 */
import com.badlogic.gdx.Gdx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import xyz.torravia.multi.PlatformRequests;
import xyz.torravia.multi.ui.fleet.presenter.AlertSound;
import xyz.torravia.multi.ui.fleet.presenter.LinkHostActions;

final class FleetHostServices implements LinkHostActions, AlertSound {
    private static final float SAMPLE_RATE = 44_100f;

    private final ExecutorService browser = daemonExecutor("nso-fleet-browser");
    private final ExecutorService sound = daemonExecutor("nso-fleet-sound");

    /**
     * Written only from the sound thread, and limits logging to the first playback failure of this
     * instance.
     */
    private volatile boolean soundFailureLogged;

    @Override
    public void openUrl(String url) {
        submit(browser, () -> {
            if (!PlatformRequests.open(url)) {
                DesktopRunLog.note("fleet: the browser did not open " + url);
            }
        });
    }

    @Override
    public void copyText(String text) {
        if (text == null) {
            return;
        }
        // The clipboard is touched on the application thread, not on the caller's; a null text
        // never gets this far.
        Gdx.app.postRunnable(() -> Gdx.app.getClipboard().setContents(text));
    }

    @Override
    public void play(int tier) {
        // Tier 3 and above gives two beeps at 988 Hz; any lower tier, including zero or negative,
        // gives one beep at 784 Hz.
        int count = tier >= 3 ? 2 : 1;
        float hertz = tier >= 3 ? 988f : 784f;
        submit(sound, () -> beep(count, hertz));
    }

    void close() {
        // shutdownNow interrupts a task that is running; later submits are rejected and swallowed
        // by submit().
        browser.shutdownNow();
        sound.shutdownNow();
    }

    private static ExecutorService daemonExecutor(String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon, so a queued browser or sound task never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
    }

    private static void submit(ExecutorService worker, Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException ignored) {
            // The worker has been shut down; the effect is dropped.
        }
    }

    private void beep(int count, float hertz) {
        try {
            play(count, hertz);
        } catch (RuntimeException | Error failure) {
            if (!soundFailureLogged) {
                soundFailureLogged = true;
                DesktopRunLog.note("fleet: alert sound unavailable: " + failure);
            }
        }
    }

    private static void play(int count, float hertz) {
        int beepSamples = 5_292; // 120 ms
        int gapSamples = 3_528;  // 80 ms
        // Two bytes per 16-bit mono sample: one beep is (5292 + 3528) * 2 = 17640 bytes and two
        // are 35280. The gap samples stay zero, which is silence.
        byte[] pcm = new byte[(beepSamples + gapSamples) * count * 2];
        for (int b = 0; b < count; b++) {
            for (int i = 0; i < beepSamples; i++) {
                // Linear ramp over 441 samples (10 ms) at each end of a beep; for example, i = 220
                // gives a fade of about 0.5.
                double fade = Math.min(1.0, Math.min(i, beepSamples - i) / 441.0);
                // Peaks at a quarter of full scale, about 8191.
                short value = (short) (Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE) * 0.25 * fade * Short.MAX_VALUE);
                int at = (b * (beepSamples + gapSamples) + i) * 2;
                // The low byte comes first, matching the little-endian format below.
                pcm[at] = (byte) value;
                pcm[at + 1] = (byte) (value >> 8);
            }
        }
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            line.write(pcm, 0, pcm.length);
            // Blocks until the tone has played, so try-with-resources does not close the line
            // while audio is still queued.
            line.drain();
        } catch (LineUnavailableException e) {
            throw new IllegalStateException(e);
        }
    }
}
