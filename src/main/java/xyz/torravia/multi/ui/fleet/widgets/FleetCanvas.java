/*
 * Each frame, begin takes the batch and clears the hit list. Drawing calls then paint through that
 * batch, and buttons append hit boxes in draw order. hitAt later resolves a click against the list
 * from newest to oldest, so a box drawn over another wins. contains is the single geometry test
 * that both hit resolution and hover rely on.
 */
package xyz.torravia.multi.ui.fleet.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;

/**
 * Immediate-mode drawing over a white pixel and the fonts: fills, text and the hit boxes that a click
 * resolves to. Coordinates are the stage's, origin bottom-left; each frame starts with {@link #begin}.
 */
public final class FleetCanvas {

    /** A clickable rectangle: what it does ({@code kind}) and its argument. */
    public static final class HitBox {
        public final int kind;
        public final int intArg;
        public final String strArg;
        /**
         * Package-private, so only hitAt reads the geometry; callers read only the kind and the
         * arguments.
         */
        final float x, y, w, h;

        public HitBox(float x, float y, float w, float h, int kind, int intArg, String strArg) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.kind = kind;
            this.intArg = intArg;
            this.strArg = strArg;
        }
    }

    private final Texture white;
    private final GlyphLayout layout = new GlyphLayout();
    private final List<HitBox> hits = new ArrayList<>();
    /**
     * Set by begin; until the first begin there is no batch to draw on.
     */
    private Batch batch;

    public FleetCanvas(Texture white) {
        this.white = white;
    }

    /** Starts a frame on a batch that is already drawing; the last frame's hit boxes go. */
    public void begin(Batch batch) {
        this.batch = batch;
        hits.clear();
    }

    public void fill(float x, float y, float w, float h, Color color) {
        batch.setColor(color);
        batch.draw(white, x, y, w, h);
        // Reset to white so that later draws on the batch are not tinted by this fill.
        batch.setColor(Color.WHITE);
    }

    /** Draws one line with its top-left corner at (x, top), clipped with an ellipsis to {@code width}. */
    public void text(BitmapFont font, String s, float x, float top, float width, Color color) {
        font.setColor(color);
        // Draws characters 0 to length without wrapping; text wider than width is cut and ends in
        // "...".
        font.draw(batch, s, x, top, 0, s.length(), width, Align.left, false, "...");
    }

    /** The width the text takes in {@code font}. */
    public float width(BitmapFont font, String s) {
        layout.setText(font, s);
        // A single GlyphLayout is reused for every measurement.
        return layout.width;
    }

    public void hit(float x, float y, float w, float h, int kind, int intArg, String strArg) {
        hits.add(new HitBox(x, y, w, h, kind, intArg, strArg));
    }

    /** A filled button with its label centred, clickable as {@code kind}. */
    public void button(BitmapFont font, String label, float x, float y, float w, float h, Color fill, Color ink,
                       int kind, int intArg, String strArg) {
        fill(x, y, w, h, fill);
        font.setColor(ink);
        // The font's y is the top of its capitals, so adding half of h plus the cap height centres
        // them. With h = 36 and a cap height of 12, the label spans y + 12 to y + 24.
        font.draw(batch, label, x, y + (h + font.getCapHeight()) / 2f, w, Align.center, false);
        hit(x, y, w, h, kind, intArg, strArg);
    }

    /** The hit box under a point, the last drawn first; null when none. */
    public HitBox hitAt(float x, float y) {
        // Walks backwards because later boxes are drawn on top of earlier ones.
        for (int i = hits.size() - 1; i >= 0; i--) {
            HitBox b = hits.get(i);
            if (contains(b.x, b.y, b.w, b.h, x, y)) return b;
        }
        return null;
    }

    /** Whether (px, py) lies in the box; hover and clicks both test with this, so they agree at its edges. */
    public static boolean contains(float x, float y, float w, float h, float px, float py) {
        // Left and bottom edges count as inside and right and top edges as outside, so two boxes
        // that touch never both claim their shared edge.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
