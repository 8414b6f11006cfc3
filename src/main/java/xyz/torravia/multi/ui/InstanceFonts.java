/*
 * Loads one FreeType generator and derives three fonts at 20, 15 and 12 points. Each is rasterised
 * at points × scale pixels and drawn scaled by 1/scale, so text keeps its point size while glyphs
 * match the backing pixel density.
 */
package xyz.torravia.multi.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

/**
 * The UI fonts, rasterised from the shipped DejaVu Sans at the window's backing scale and drawn at point size.
 * Glyphs are made as the text needs them, so every Vietnamese letter is there.
 */
public final class InstanceFonts {
    private final FreeTypeFontGenerator generator;
    private final BitmapFont title;
    private final BitmapFont body;
    private final BitmapFont small;

    public InstanceFonts(float scale) {
        generator = new FreeTypeFontGenerator(Gdx.files.classpath("fonts/DejaVuSans.ttf"));
        title = font(20, scale);
        body = font(15, scale);
        small = font(12, scale);
    }

    private BitmapFont font(int points, float scale) {
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // At scale 2, body is rasterised at 30 px; at scale 1.25, 15 × 1.25 = 18.75 rounds to 19
        // px.
        p.size = Math.round(points * scale);
        // Incremental glyphs need the generator alive, so it is disposed with the fonts.
        p.incremental = true;
        // Glyphs are drawn at a scale other than 1 whenever scale ≠ 1, so they are filtered
        // linearly both ways.
        p.minFilter = Texture.TextureFilter.Linear;
        p.magFilter = Texture.TextureFilter.Linear;
        BitmapFont font = generator.generateFont(p);
        // Undoes the raster scale, so a 30 px glyph at scale 2 draws 15 units tall.
        font.getData().setScale(1f / scale);
        // Scaled positions fall between whole units, and snapping them would shift glyphs.
        font.setUseIntegerPositions(false);
        return font;
    }

    public BitmapFont title() {
        return title;
    }

    public BitmapFont body() {
        return body;
    }

    public BitmapFont small() {
        return small;
    }

    public void dispose() {
        // The fonts are disposed before the generator they draw glyphs from.
        title.dispose();
        body.dispose();
        small.dispose();
        generator.dispose();
    }
}
