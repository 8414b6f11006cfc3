// A plain stand-in for the game, which is outside this code: it draws its own state into a frame buffer and acts
// out login, logout, a dropped connection and its own end, so the host can be run and tested without the game.
package xyz.torravia.universes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.control.LoginState;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.ui.InstanceFonts;
import xyz.torravia.multi.ui.fleet.avatar.AvatarPort;

public final class StandInSession implements NsoSession {
    private static final int W = 640, H = 360;
    // Shared by every slot; made on the GL thread at the first render, gone with the last session.
    private static InstanceFonts fonts;
    private static int live;

    private final int slot;
    private final Color ground;
    private final Set<Integer> held = new HashSet<>();
    private final long[] ticks = new long[120];
    private int tickCount;
    private int rendered;
    private long fpsStart = System.nanoTime();
    private FrameBuffer fbo;
    private SpriteBatch batch;
    private TextureRegion frame;
    private volatile LoginState state = LoginState.OFFLINE;
    private volatile String character = "";
    private volatile long inGameAt;
    private volatile boolean ended;
    private volatile String lastChat = "";
    private volatile int fps;
    private volatile int tickP99Ms;

    private final InputProcessor input = new InputAdapter() {
        @Override
        public boolean keyDown(int key) {
            held.add(key);
            if (key == Keys.ESCAPE) ended = true;
            else if (key == Keys.D) state = LoginState.OFFLINE;
            else if (key == Keys.ENTER && (state == LoginState.OFFLINE || state == LoginState.FAILED)) {
                logIn("hero" + slot);
            }
            return true;
        }

        @Override
        public boolean keyUp(int key) {
            held.remove(key);
            return true;
        }
    };

    public StandInSession(int slot) {
        this.slot = slot;
        ground = new Color().fromHsv(slot * 47 % 360, 0.45f, 0.35f);
        ground.a = 1;
    }

    @Override
    public void start(Path rmsRoot) {
        fbo = new FrameBuffer(Pixmap.Format.RGBA8888, W, H, false);
        batch = new SpriteBatch();
        live++;
    }

    @Override
    public void step(boolean render) {
        long t0 = System.nanoTime();
        if (state == LoginState.LOGGING_IN && t0 >= inGameAt) state = LoginState.IN_GAME;
        if (render) render();
        long now = System.nanoTime();
        ticks[tickCount++ % ticks.length] = now - t0;
        if (now - fpsStart >= 1_000_000_000L) {
            fps = rendered;
            rendered = 0;
            fpsStart = now;
            long[] recent = Arrays.copyOf(ticks, Math.min(tickCount, ticks.length));
            Arrays.sort(recent);
            tickP99Ms = (int) (recent[(int) (recent.length * 0.99)] / 1_000_000);
        }
    }

    private void render() {
        if (fonts == null) fonts = new InstanceFonts(1f);
        fbo.begin();
        ScreenUtils.clear(ground);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, W, H);
        batch.begin();
        LoginState s = state;
        BitmapFont title = fonts.title(), body = fonts.body();
        title.setColor(Color.WHITE);
        title.draw(batch, "Phiên " + slot + " · " + s, 24, H - 24);
        body.setColor(Color.WHITE);
        body.draw(batch, "Nhân vật: " + character, 24, H - 70);
        body.draw(batch, "Phím đang giữ: " + held.size(), 24, H - 100);
        body.draw(batch, "Trò chuyện: " + lastChat, 24, H - 130);
        if (s == LoginState.OFFLINE || s == LoginState.FAILED) {
            body.draw(batch, "Nhấn Enter để đăng nhập · D: mất kết nối · Esc: thoát", 24, 40);
        }
        batch.end();
        fbo.end();
        if (frame == null) {
            frame = new TextureRegion(fbo.getColorBufferTexture());
            frame.flip(false, true);
        }
        rendered++;
    }

    private void logIn(String name) {
        character = name;
        inGameAt = System.nanoTime() + 1_000_000_000L;
        state = LoginState.LOGGING_IN;
    }

    @Override
    public InputProcessor input() {
        return input;
    }

    @Override
    public boolean ended() {
        return ended;
    }

    @Override
    public void logout() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        state = LoginState.OFFLINE;
    }

    @Override
    public void dispose() {
        fbo.dispose();
        batch.dispose();
        if (--live == 0 && fonts != null) {
            fonts.dispose();
            fonts = null;
        }
    }

    @Override
    public SessionTelemetrySnapshot telemetry() {
        return new SessionTelemetrySnapshot(slot, state, character, 10 + slot, 500, 500, 200, 200, 1, slot, 30,
                SessionTelemetrySnapshot.AutoActivity.IDLE, SessionTelemetrySnapshot.ManualOverride.NONE, 0,
                tickP99Ms, fps, 0);
    }

    @Override
    public void login(String account, char[] password) {
        if (password == null || password.length == 0) state = LoginState.FAILED;
        else logIn(account);
    }

    @Override
    public TextureRegion frame() {
        return frame;
    }

    @Override
    public void chat(String line) {
        lastChat = line;
    }

    @Override
    public int canvasWidth() {
        return W;
    }

    @Override
    public int canvasHeight() {
        return H;
    }

    @Override
    public AvatarPort avatarPort() {
        return () -> {
            Pixmap p = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
            p.setColor(Color.GRAY);
            p.fill();
            return p;
        };
    }

    @Override
    public void releaseHeldKeys() {
        held.clear();
    }

    @Override
    public void renderHeroOverlay(float x, float y, float w, float h) {
        if (frame == null) return;
        batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // The frame is opaque; blending would let its text edges through.
        batch.disableBlending();
        batch.begin();
        batch.draw(frame, x, y, w, h);
        batch.end();
        batch.enableBlending();
    }
}
