/*
 * Draws a panel that can be toggled, listing each slot with its state, character and fps plus Mở,
 * Chuyển or Đóng buttons, and turns clicks on those buttons into Host calls. Layout is recomputed
 * on every draw from the viewport's world size and the slot count. The buttons drawn there become
 * the hit boxes touchDown reads, so a click acts on what was drawn last. While hidden, the stage
 * neither draws nor takes clicks.
 */
package xyz.torravia.multi.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.FitViewport;

import xyz.torravia.multi.SessionStatus;
import xyz.torravia.multi.ui.fleet.widgets.FleetCanvas;

/** The instance manager board over the game, in the game's canvas coordinates: a row per slot with its buttons. */
public final class InstanceManagerStage extends Stage {
    /**
     * What the board needs from its owner, for slots numbered 1..sessionCount().
     */
    public interface Host {
        int sessionCount();
        boolean isOpen(int slot);
        boolean isActive(int slot);
        SessionStatus statusOf(int slot);
        void open(int slot);
        void switchTo(int slot);
        void close(int slot);
    }

    /**
     * Action kinds stored in each button's hit box and read back by touchDown.
     */
    private static final int OPEN = 1, SWITCH = 2, CLOSE = 3;
    private static final Color PANEL = new Color(0.07f, 0.08f, 0.11f, 0.96f);
    private static final Color ROW = new Color(1, 1, 1, 0.07f);
    private static final Color ACTIVE = new Color(0.2f, 0.45f, 0.85f, 0.5f);
    private static final Color BUTTON = new Color(0.26f, 0.32f, 0.44f, 1);
    private static final Color DANGER = new Color(0.62f, 0.2f, 0.2f, 1);
    private static final Color DIM = new Color(0.72f, 0.75f, 0.8f, 1);

    private final Host host;
    private final FleetCanvas canvas;
    /**
     * Scale 1: glyphs are rasterised at point size because the stage draws in canvas units.
     */
    private final InstanceFonts fonts = new InstanceFonts(1f);
    private final Rectangle panel = new Rectangle();
    /**
     * Reused on every click so touchDown allocates nothing.
     */
    private final Vector2 point = new Vector2();
    private boolean shown;

    public InstanceManagerStage(Host host, Texture white) {
        // 640x360 is only the starting world size until setWorldSize is called.
        super(new FitViewport(640, 360));
        this.host = host;
        canvas = new FleetCanvas(white);
    }

    public void setWorldSize(float width, float height) {
        getViewport().setWorldSize(width, height);
        // centerCamera is true, so world coordinates start at the bottom-left corner.
        getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
    }

    public void toggle() {
        shown = !shown;
    }

    @Override
    public void draw() {
        if (!shown) return;
        getViewport().apply();
        Batch batch = getBatch();
        batch.setProjectionMatrix(getCamera().combined);
        batch.begin();
        canvas.begin(batch);
        float ww = getViewport().getWorldWidth(), wh = getViewport().getWorldHeight();
        // Leaves a 16-unit margin on every side of the world.
        panel.set(16, 16, ww - 32, wh - 32);
        canvas.fill(panel.x, panel.y, panel.width, panel.height, PANEL);
        canvas.text(fonts.title(), "Quản lý phiên", panel.x + 12, panel.y + panel.height - 10, panel.width - 24,
                Color.WHITE);
        // Many slots: more columns and the small font, so up to 12 stay legible.
        int n = host.sessionCount();
        // With 10 slots: cols = 2 and rows = ceil(10 / 2) = 5. In a 640x360 world, cw = (608 − 16
        // − 8) / 2 = 292 and rh = min(44, (304 − 16 − 8) / 5 = 56) = 44.
        int cols = n <= 6 ? 1 : n <= 12 ? 2 : 3;
        int rows = (n + cols - 1) / cols;
        BitmapFont font = cols == 1 ? fonts.body() : fonts.small();
        float top = panel.y + panel.height - 40;
        float cw = (panel.width - 16 - (cols - 1) * 8) / cols;
        float rh = Math.min(44, (top - panel.y - 8) / rows);
        for (int slot = 1; slot <= n; slot++) {
            // Fills column by column: with 5 rows, slot 7 goes in column 1, row 1.
            int c = (slot - 1) / rows, r = (slot - 1) % rows;
            // The 3-unit cut leaves a gap between rows.
            row(font, slot, panel.x + 8 + c * (cw + 8), top - (r + 1) * rh, cw, rh - 3);
        }
        batch.end();
    }

    private void row(BitmapFont font, int slot, float x, float y, float w, float h) {
        boolean open = host.isOpen(slot);
        boolean active = host.isActive(slot);
        SessionStatus st = host.statusOf(slot);
        canvas.fill(x, y, w, h, active ? ACTIVE : ROW);
        // Every button takes its width from the "Chuyển" label, so all buttons match; their height
        // is capped at 26 and centred in the row.
        float bw = canvas.width(font, "Chuyển") + 12, bh = Math.min(h - 4, 26), by = y + (h - bh) / 2;
        float bx = x + w - 4 - bw;
        if (open) {
            canvas.button(font, "Đóng", bx, by, bw, bh, DANGER, Color.WHITE, CLOSE, slot, null);
            // Buttons are laid out right to left, and bx ends at the left edge of the leftmost
            // button, which bounds the text width.
            bx -= bw + 4;
            canvas.button(font, "Chuyển", bx, by, bw, bh, BUTTON, Color.WHITE, SWITCH, slot, null);
        } else {
            canvas.button(font, "Mở", bx, by, bw, bh, BUTTON, Color.WHITE, OPEN, slot, null);
        }
        String head = (active ? "▶ " : "") + "Phiên " + slot + " · " + (open ? state(st) : "Chưa mở");
        // An empty character name shows as an em dash; closed slots have no tail.
        String tail = open ? (st.characterName().isEmpty() ? "—" : st.characterName()) + " · " + st.fps() + " fps" : "";
        float lh = font.getLineHeight(), tw = bx - x - 10;
        // Two lines when the row is tall enough, else one.
        int lines = h >= 2 * lh + 2 ? 2 : 1;
        // Centres the one or two text lines vertically in the row, counted from the first line's
        // baseline.
        float tt = y + (h + lines * lh) / 2 - (lh - font.getCapHeight()) / 2;
        if (lines == 2) {
            canvas.text(font, head, x + 6, tt, tw, Color.WHITE);
            canvas.text(font, tail, x + 6, tt - lh, tw, DIM);
        } else {
            canvas.text(font, tail.isEmpty() ? head : head + " · " + tail, x + 6, tt, tw, Color.WHITE);
        }
    }

    private static String state(SessionStatus st) {
        return switch (st.loginState()) {
            case LOGGING_IN -> "Đang vào";
            case IN_GAME -> "Trong game";
            case FAILED -> "Lỗi đăng nhập";
            default -> "Chưa đăng nhập";
        };
    }

    /** While shown, a click acts on the button under it; the panel keeps its clicks from the game. */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // While hidden, clicks pass on to the game.
        if (!shown) return false;
        screenToStageCoordinates(point.set(screenX, screenY));
        FleetCanvas.HitBox hit = canvas.hitAt(point.x, point.y);
        if (hit != null && hit.kind == OPEN) host.open(hit.intArg);
        else if (hit != null && hit.kind == SWITCH) host.switchTo(hit.intArg);
        else if (hit != null) host.close(hit.intArg);
        // Clicks inside the panel are consumed even when they miss every button; clicks outside it
        // reach the game.
        return panel.contains(point);
    }

    @Override
    public void dispose() {
        // super.dispose releases the stage's own batch; the fonts are released after it.
        super.dispose();
        fonts.dispose();
    }
}
