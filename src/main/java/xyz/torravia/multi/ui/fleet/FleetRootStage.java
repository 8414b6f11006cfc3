/*
 * Draws the whole fleet window each frame and turns clicks, pointer moves and typing into
 * FleetUiActions calls. Other code publishes a FleetUiSnapshot and a TerminalLogsViewState into
 * volatile fields. draw reads each once, paints the sidebar, the stacked alert banners and the
 * page for the snapshot's route, and registers hit boxes on the FleetCanvas as it goes. touchDown
 * then looks up the box under the pointer and dispatches on its kind, so a click can only reach
 * something draw laid out. The pool page also lays out the hero rectangle that heroScreenRect
 * reports, and the chat box whose focus captures the keyboard.
 */
package xyz.torravia.multi.ui.fleet;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import xyz.torravia.multi.control.AlertCause;
import xyz.torravia.multi.control.AlertEvent;
import xyz.torravia.multi.control.LoginState;
import xyz.torravia.multi.kernel.StageFrames;
import xyz.torravia.multi.ui.InstanceFonts;
import xyz.torravia.multi.ui.fleet.avatar.AvatarCache;
import xyz.torravia.multi.ui.fleet.model.FleetRoute;
import xyz.torravia.multi.ui.fleet.model.FleetUiActions;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot.Pool;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot.Seat;
import xyz.torravia.multi.ui.fleet.model.PoolLoginAction;
import xyz.torravia.multi.ui.fleet.model.TerminalLogRow;
import xyz.torravia.multi.ui.fleet.model.TerminalLogsViewState;
import xyz.torravia.multi.ui.fleet.shell.SidebarRenderer;
import xyz.torravia.multi.ui.fleet.widgets.FleetCanvas;

import static xyz.torravia.multi.ui.fleet.style.FleetTokens.*;

/** The fleet window, drawn each frame from the latest snapshot; a click resolves to the hit box under it. */
public final class FleetRootStage extends Stage {
    // Own hit kinds beside the sidebar's; 192-200 are the log view's.
    private static final int POOL = 2, LOGIN = 3, TILE = 4, ACCOUNT = 5, CANCEL = 7, BROWSER = 8, COPY = 9,
            CHAT = 10, BLOCK = 11;
    /**
     * X0 is the content's left edge, 16 past the sidebar, and LINE is the height of one log line.
     */
    private static final float X0 = SidebarRenderer.WIDTH + 16, GAP = 8, LINE = 15;
    /**
     * Labels of the log view-mode buttons, indexed by TerminalLogsViewState.viewMode 0 to 2.
     */
    private static final String[] VIEWS = {"Dòng", "stdout", "NDJSON"};
    // By FleetTone and LoginState ordinal.
    private static final Color[] TONES = {INK, WARN, DANGER};
    /**
     * state() indexes this by LoginState ordinal, so the entries must follow LoginState's
     * constants in order.
     */
    private static final String[] STATES = {"ngoại tuyến", "đang đăng nhập", "trong game", "đăng nhập lỗi"};

    private final InstanceFonts fonts;
    private final BitmapFont title, body, small;
    /**
     * The canvas both paints and collects hit boxes, and touchDown queries the same instance.
     */
    private final FleetCanvas c;
    private final StageFrames frames;
    private final AvatarCache avatars;
    private final FleetUiActions actions;
    /**
     * Reused for every coordinate conversion, so input events allocate nothing.
     */
    private final Vector2 point = new Vector2();
    /**
     * The chat draft, which survives leaving the pool page; only its focus is dropped there.
     */
    private final StringBuilder chat = new StringBuilder();
    /**
     * Volatile, so a snapshot published on another thread is seen by the next draw, which copies
     * it to a local once so one frame never mixes two snapshots.
     */
    private volatile FleetUiSnapshot snapshot;
    private volatile TerminalLogsViewState logs;
    private IntConsumer diagnostics;
    /**
     * Receives every hit box of kind 192 or more unchanged; the logs page puts chip, view and row
     * indexes in intArg and a row's eventId in strArg.
     */
    private Consumer<FleetCanvas.HitBox> logHits;
    /**
     * Set only by a click on the chat box; any other click, Escape, a route other than POOL, or
     * blurChat clears it.
     */
    private boolean chatFocused;
    // The pointer in stage coordinates (-1: none), and the one hover uses this frame.
    private float mx = -1, my = -1, px, py;
    // The hero rectangle laid out by the last draw (hw 0: none), and the content's width.
    private float hx, hy, hw, hh, cw;

    public FleetRootStage(Viewport viewport, InstanceFonts fonts, Texture white, StageFrames frames,
                          AvatarCache avatars, FleetUiActions actions) {
        super(viewport);
        this.fonts = fonts;
        title = fonts.title();
        body = fonts.body();
        small = fonts.small();
        c = new FleetCanvas(white);
        this.frames = frames;
        this.avatars = avatars;
        this.actions = actions;
    }

    public void setDiagnosticsHandler(IntConsumer handler) {
        diagnostics = handler;
    }

    public void setTerminalLogsHitHandler(Consumer<FleetCanvas.HitBox> handler) {
        logHits = handler;
    }

    /**
     * Takes effect at the next draw; nothing is redrawn here.
     */
    public void publish(FleetUiSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void publishTerminalLogs(TerminalLogsViewState state) {
        logs = state;
    }

    public boolean isModalOpen() {
        FleetUiSnapshot s = snapshot;
        // Reads the field once; false before the first snapshot.
        return s != null && s.link.modalOpen;
    }

    /**
     * Copies x, y, width and height into out[0..3] in stage coordinates; false unless the pool
     * route has a hero and this frame's pool page laid out a box.
     */
    public boolean heroScreenRect(float[] out) {
        FleetUiSnapshot s = snapshot;
        if (s == null || s.route != FleetRoute.POOL || s.heroSlot <= 0 || hw <= 0) return false;
        out[0] = hx;
        out[1] = hy;
        out[2] = hw;
        out[3] = hh;
        return true;
    }

    public boolean capturesKeyboard() {
        // While true, keyDown and keyTyped consume keys.
        return chatFocused;
    }

    public void blurChat() {
        chatFocused = false;
    }

    public void resetPointer() {
        // -1 means no pointer; the next mouseMoved sets a real position again.
        mx = my = -1;
    }

    @Override
    public void draw() {
        Viewport vp = getViewport();
        vp.apply();
        Batch batch = getBatch();
        batch.setProjectionMatrix(getCamera().combined);
        batch.begin();
        c.begin(batch);
        // Content is laid out top-down, starting 16 below the top edge, and cw leaves a 16 margin
        // on the right.
        float w = vp.getWorldWidth(), h = vp.getWorldHeight(), top = h - 16;
        cw = w - X0 - 16;
        // Cleared every frame, so a hero box is reported only if this frame's pool page laid one
        // out.
        hw = 0;
        FleetUiSnapshot s = snapshot;
        // The window clears to GROUND; before the first snapshot that is all.
        if (s != null) {
            // Under the modal nothing lights up.
            px = s.link.modalOpen ? -1 : mx;
            py = s.link.modalOpen ? -1 : my;
            // The sidebar gets the same masked hover point as the page.
            SidebarRenderer.draw(c, fonts, s, h, px, py);
            for (AlertEvent a : s.alerts) {
                // Each alert takes a 28-high banner plus a 6 gap, pushing the page down 34 per
                // alert; tier 3 or more is DANGER, lower tiers WARN.
                c.fill(X0, top - 28, cw, 28, a.tier() >= 3 ? DANGER : WARN);
                c.text(body, "Phiên " + a.slot() + ": " + (a.cause() == AlertCause.DISCONNECTED
                        ? "mất kết nối" : "đăng nhập thất bại"), X0 + 10, top - 8, cw - 20, INK);
                top -= 34;
            }
            // The chat box exists only on the pool page, so focus cannot outlive it.
            if (s.route != FleetRoute.POOL) chatFocused = false;
            switch (s.route) {
                case ONBOARDING -> onboarding(s, top);
                case ROSTER -> roster(s, top);
                case POOL -> pool(s, batch, top);
                case LOGS -> logs(top);
            }
            if (s.link.modalOpen) {
                // The modal is drawn last, on top, with the real pointer so that only its own
                // buttons light up.
                px = mx;
                py = my;
                modal(s.link, w, h);
            }
        }
        batch.end();
    }

    private void onboarding(FleetUiSnapshot s, float top) {
        text(title, "Chào mừng đến với Quản lý đội", top);
        text(body, "1. Liên kết thiết bị với tài khoản của bạn.", top - 44);
        // The button appears only while no account is linked; its kind is the sidebar's LINK, so
        // touchDown starts the same link flow the sidebar does.
        if (s.link.account == null) {
            button(body, "Liên kết thiết bị", X0, top - 112, 220, 40, ACCENT, SidebarRenderer.LINK, 0, null);
        }
        text(body, "2. Thêm tài khoản vào fleet/accounts.properties trong thư mục dữ liệu (accounts=acc1,acc2)", top - 140);
        text(body, "    và mật khẩu vào fleet/vault.properties (acc1=...).", top - 162);
    }

    private void roster(FleetUiSnapshot s, float top) {
        text(title, "Danh sách", top);
        float x = X0, y = top - 76;
        for (Pool p : s.pools) {
            // Buttons are 200 wide at a 212 pitch and wrap 48 lower when the next one would pass
            // the right edge: with cw 800, the fourth, at offset 636, wraps.
            if (x + 200 > X0 + cw) {
                x = X0;
                y -= 48;
            }
            button(body, p.id + " · " + p.inGame + "/" + p.seats.size() + " trong game", x, y, 200, 40,
                    p.id.equals(s.openPoolId) ? ACCENT : BUTTON, POOL, 0, p.id);
            x += 212;
        }
        float colTop = y - 12, colW = 340, rowH = 24;
        // Accounts fill columns of 24-high rows down to 16 from the bottom; perCol is at least 1,
        // so i / perCol never divides by zero when little height remains.
        int perCol = Math.max(1, (int) ((colTop - 16) / rowH)), i = 0;
        for (Pool p : s.pools) {
            for (Seat seat : p.seats) {
                // Empty seats take no position, so the numbering stays dense.
                if (seat.account == null) continue;
                // Position i goes to column i / perCol and row i % perCol: with perCol 16, i 17
                // lands in the second column, second row.
                float ax = X0 + i / perCol * (colW + GAP), ay = colTop - (i % perCol + 1) * rowH;
                i++;
                c.fill(ax, ay, colW, rowH - 2,
                        seat.slot == s.heroSlot ? ACCENT : hot(ax, ay, colW, rowH) ? BUTTON : PANEL);
                boolean named = seat.character != null && !seat.character.isEmpty();
                c.text(small, seat.slot + " · " + seat.account + " · " + state(seat.state)
                        + (named ? " · " + seat.character + " (Lv " + seat.level + ")" : ""),
                        ax + 8, ay + rowH - 7, colW - 16, INK);
                // The hit covers the filled row and not the 2 gap below it; strArg carries the
                // account for focusAccount.
                c.hit(ax, ay, colW, rowH - 2, ACCOUNT, seat.slot, seat.account);
            }
        }
    }

    private void pool(FleetUiSnapshot s, Batch batch, float top) {
        Pool pool = null;
        for (Pool p : s.pools) {
            // The last pool with a matching id wins; with no match nothing is drawn and hw stays
            // 0.
            if (p.id.equals(s.openPoolId)) pool = p;
        }
        if (pool == null) return;
        text(title, "Nhóm " + pool.id + " · " + pool.inGame + "/" + pool.seats.size() + " trong game", top);
        float bx = X0 + cw - 268;
        // Both buttons share kind LOGIN; intArg 0 and 1 are the PoolLoginAction ordinals LOGIN and
        // LOGOUT.
        button(body, "Đăng nhập", bx, top - 32, 130, 32, ACCENT, LOGIN, 0, pool.id);
        button(body, "Đăng xuất", bx + 138, top - 32, 130, 32, BUTTON, LOGIN, 1, pool.id);
        // Tiles are sized for at least six seats, so a small pool keeps normal-width tiles: cw 960
        // gives tw (960 - 40) / 6 ≈ 153.3, a 16:9 image 86.25 high and a tile 130.25 high.
        int n = Math.max(6, pool.seats.size());
        float tw = (cw - GAP * (n - 1)) / n, ih = tw * 9 / 16, th = ih + 44, ty = top - 44 - th;
        for (int i = 0; i < pool.seats.size(); i++) {
            Seat seat = pool.seats.get(i);
            float tx = X0 + i * (tw + GAP);
            c.fill(tx, ty, tw, th, seat.slot == s.heroSlot ? ACCENT : hot(tx, ty, tw, th) ? BUTTON : PANEL);
            TextureRegion frame = frames.frame(seat.slot);
            // A slot with no frame yet shows a GROUND box in the image area.
            if (frame != null) batch.draw(frame, tx + 4, ty + 40, tw - 8, ih);
            else c.fill(tx + 4, ty + 40, tw - 8, ih, GROUND);
            Texture avatar = seat.account == null ? null : avatars.avatar(seat.account);
            if (avatar != null) batch.draw(avatar, tx + 4, ty + 4, 32, 32);
            else c.fill(tx + 4, ty + 4, 32, 32, MUTED);
            c.text(small, seat.account == null ? "(trống)" : seat.account, tx + 42, ty + 34, tw - 46, INK);
            c.text(small, seat.slot + " · " + state(seat.state), tx + 42, ty + 17, tw - 46, MUTED);
            // Empty seats get no hit box, so clicking them focuses nothing.
            if (seat.account != null) c.hit(tx, ty, tw, th, TILE, seat.slot, null);
        }
        // The biggest 16:9 box above the chat box; the window draws the hero game over it.
        hh = Math.min(ty - 72, cw * 9 / 16);
        // When height is the limit, hh is ty - 72, which puts the chat box's bottom at exactly 16,
        // since hy = ty - 12 - hh and the chat box sits at hy - 44.
        hw = hh * 16 / 9;
        hx = X0 + (cw - hw) / 2;
        hy = ty - 12 - hh;
        c.fill(hx, hy, hw, hh, Color.BLACK);
        if (s.heroSlot == 0) {
            c.text(body, "Bấm vào một ô để xem trò chơi ở đây.", hx + 16, hy + hh / 2, hw - 32, MUTED);
        }
        float cy = hy - 44;
        c.fill(hx, cy, hw, 36, chatFocused ? BUTTON : PANEL);
        // The placeholder shows only while the draft is empty and unfocused; a focused box shows
        // the draft with a | caret, even when the draft is empty.
        boolean empty = chat.length() == 0 && !chatFocused;
        c.text(body, empty ? "Trò chuyện: bấm vào đây, Enter để gửi" : chat + (chatFocused ? "|" : ""),
                hx + 10, cy + 26, hw - 20, empty ? MUTED : INK);
        // A click on this box is what sets chatFocused in touchDown.
        c.hit(hx, cy, hw, 36, CHAT, 0, null);
    }

    private void logs(float top) {
        TerminalLogsViewState t = logs;
        text(title, "Nhật ký", top);
        // Before the first log state, only the title is drawn.
        if (t == null) return;
        c.text(small, t.headerStatus, X0 + 110, top - 6, cw - 390, MUTED);
        // Kinds 192 to 200 are not acted on in this class; touchDown forwards them to logHits.
        button(small, "Làm mới", X0 + cw - 272, top - 26, 130, 26, BUTTON, 192, 0, null);
        button(small, "Đẩy báo cáo", X0 + cw - 134, top - 26, 134, 26, ACCENT, 199, 0, null);
        float x = X0, y = top - 62;
        for (int i = 0; i < t.chips.length; i++) {
            // Chips are as wide as their text plus 20, placed left to right with 6 between them.
            float w = c.width(small, t.chips[i]) + 20;
            button(small, t.chips[i], x, y, w, 26, i == t.activeFilter ? ACCENT : BUTTON, 193, i, null);
            x += w + 6;
        }
        y -= 32;
        for (int i = 0; i < VIEWS.length; i++) {
            button(small, VIEWS[i], X0 + i * 96, y, 90, 26, i == t.viewMode ? ACCENT : BUTTON, 194, i, null);
        }
        button(small, t.paused ? "Tiếp tục theo dõi" : "Tạm dừng", X0 + 300, y, 140, 26,
                t.paused ? WARN : BUTTON, 195, 0, null);
        button(small, "Xoá", X0 + 446, y, 80, 26, BUTTON, 196, 0, null);
        if (t.pushStatus != 0) {
            y -= 30;
            // The banner colour follows the push status: 4 gives DANGER, 1 gives BUTTON, and any
            // other non-zero value gives OK.
            c.fill(X0, y, cw, 24, t.pushStatus == 4 ? DANGER : t.pushStatus == 1 ? BUTTON : OK);
            c.text(small, t.pushBanner, X0 + 8, y + 18, cw - 16, INK);
        }
        float bottom = 16;
        // The inspector appears only in row mode with a selection; it is 36 plus 15 per line high
        // and lifts bottom above it, so 4 lines give a 96-high panel and bottom 120.
        if (t.viewMode == 0 && t.selectedIndex >= 0) {
            float ih = 36 + LINE * t.inspectorLines.length, it = bottom + ih;
            c.fill(X0, bottom, cw, ih, PANEL);
            c.text(small, t.inspectorTitle, X0 + 8, it - 8, cw - 200, INK);
            button(small, "Chép raw", X0 + cw - 184, it - 28, 90, 22, BUTTON, 198, 0, null);
            button(small, "Đóng", X0 + cw - 88, it - 28, 80, 22, BUTTON, 200, 0, null);
            for (int i = 0; i < t.inspectorLines.length; i++) {
                c.text(small, t.inspectorLines[i], X0 + 8, it - 34 - LINE * i, cw - 16, MUTED);
            }
            bottom = it + 8;
        }
        y -= 8;
        if (t.viewMode != 0) {
            // Run-log or NDJSON lines: the newest that fit, the newest last.
            String[] lines = t.viewMode == 1 ? t.stdoutLines : t.rawNdjson;
            // The number of lines that fit is (y - bottom) / 15: with y 500 and bottom 16 that is
            // 32, so 100 lines start at index 68.
            int from = Math.max(0, lines.length - (int) ((y - bottom) / LINE));
            for (int i = from; i < lines.length; i++) {
                c.text(small, lines[i], X0 + 6, y - (i - from) * LINE, cw - 12, INK);
            }
            return;
        }
        // Walks back from the newest row, summing row heights until the next row would overflow;
        // from ends on the oldest row that fits, or 0 when all fit.
        int from = t.rows.size();
        for (float used = 0; from > 0; from--) {
            used += LINE * (1 + t.rows.get(from - 1).stackLines.length);
            if (used > y - bottom) break;
        }
        for (int i = from; i < t.rows.size(); i++) {
            TerminalLogRow r = t.rows.get(i);
            float rh = LINE * (1 + r.stackLines.length);
            // Rows are drawn top-down, the oldest fitting row first.
            y -= rh;
            if (i == t.selectedIndex) c.fill(X0, y, cw, rh, BUTTON);
            // TONES by FleetTone ordinal: INFO draws in INK, WARN in WARN, DANGER in DANGER.
            c.text(small, r.line, X0 + 6, y + rh - 2, cw - 12, TONES[r.tone.ordinal()]);
            for (int k = 0; k < r.stackLines.length; k++) {
                c.text(small, r.stackLines[k], X0 + 30, y + rh - 2 - LINE * (k + 1), cw - 36, MUTED);
            }
            // Kind 197 carries the row index in intArg and its eventId in strArg.
            c.hit(X0, y, cw, rh, 197, i, r.eventId);
        }
    }

    private void modal(FleetUiSnapshot.Link link, float w, float h) {
        c.fill(0, 0, w, h, SCRIM);
        // Swallows clicks outside the panel.
        c.hit(0, 0, w, h, BLOCK, 0, null);
        // The panel is 520 by 250 and centred in the window; top is the title line, 20 below the
        // panel's upper edge.
        float x = (w - 520) / 2, y = (h - 250) / 2, top = y + 230;
        c.fill(x, y, 520, 250, PANEL);
        c.text(title, "Liên kết thiết bị", x + 20, top, 480, INK);
        c.text(body, "Mở địa chỉ dưới đây và xác nhận mã:", x + 20, top - 36, 480, MUTED);
        c.text(title, link.code == null ? "Đang lấy mã..." : link.code, x + 20, top - 64, 480, INK);
        c.text(small, link.url == null ? "" : link.url, x + 20, top - 100, 480, ACCENT);
        c.text(small, link.status == null ? "" : link.status, x + 20, top - 122, 480,
                MUTED);
        button(body, "Mở trình duyệt", x + 20, y + 20, 170, 36, ACCENT, BROWSER, 0, null);
        button(body, "Chép mã", x + 200, y + 20, 140, 36, BUTTON, COPY, 0, null);
        button(body, "Huỷ", x + 350, y + 20, 150, 36, BUTTON, CANCEL, 0, null);
    }

    private void text(BitmapFont font, String s, float top) {
        c.text(font, s, X0, top, cw, INK);
    }

    private void button(BitmapFont font, String label, float x, float y, float w, float h, Color fill, int kind,
                        int intArg, String strArg) {
        // Buttons use px/py, so nothing lights up while the hover point is masked.
        SidebarRenderer.button(c, font, label, x, y, w, h, fill, px, py, kind, intArg, strArg);
    }

    private boolean hot(float x, float y, float w, float h) {
        return FleetCanvas.contains(x, y, w, h, px, py);
    }

    private static String state(LoginState state) {
        // A null state, meaning a closed session, gets its own label.
        return state == null ? "đóng" : STATES[state.ordinal()];
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Converts to stage coordinates, the same space the hit boxes were registered in.
        screenToStageCoordinates(point.set(screenX, screenY));
        FleetCanvas.HitBox b = c.hitAt(point.x, point.y);
        // Every click sets chat focus from whether the chat box was hit, so a click on nothing
        // also blurs it.
        chatFocused = b != null && b.kind == CHAT;
        // With no box under the point, the touch is reported unhandled.
        if (b == null) return false;
        switch (b.kind) {
            // The sidebar's NAV box carries a FleetRoute ordinal in intArg.
            case SidebarRenderer.NAV -> actions.navigate(FleetRoute.values()[b.intArg]);
            case POOL -> actions.openPool(b.strArg);
            case LOGIN -> actions.poolLogin(b.strArg, PoolLoginAction.values()[b.intArg]);
            case TILE -> actions.focusTile(b.intArg);
            case ACCOUNT -> actions.focusAccount(b.strArg);
            case SidebarRenderer.LINK -> actions.startLink();
            case CANCEL -> actions.cancelLink();
            case BROWSER -> actions.openLinkInBrowser();
            case COPY -> actions.copyLinkCode();
            // Both diagnostics kinds go to the one handler, which tells them apart by the kind
            // passed.
            case SidebarRenderer.EXPORT_DIAGNOSTICS, SidebarRenderer.COPY_TRACE_ID -> diagnostics.accept(b.kind);
            default -> {
                if (b.kind >= 192) logHits.accept(b);
            }
        }
        // Any hit box, BLOCK included, consumes the touch.
        return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        screenToStageCoordinates(point.set(screenX, screenY));
        // Only the latest position is kept; draw reads it on the next frame.
        mx = point.x;
        my = point.y;
        return true;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Because the result is read after Escape drops focus, the Escape itself is reported
        // unhandled; while focused, every other key is consumed.
        if (chatFocused && keycode == Input.Keys.ESCAPE) chatFocused = false;
        return chatFocused;
    }

    @Override
    public boolean keyTyped(char c) {
        if (!chatFocused) return false;
        // The window sends Enter as '\n' and Backspace as '\b' (repeating while held).
        if (c == '\n') {
            // Enter sends only a non-empty draft, but always clears it.
            if (chat.length() > 0) actions.sendChat(chat.toString());
            chat.setLength(0);
        } else if (c == '\b') {
            if (chat.length() > 0) chat.setLength(chat.length() - 1);
        } else if (c >= ' ' && c != 127) {
            chat.append(c);
        }
        return true;
    }
}
