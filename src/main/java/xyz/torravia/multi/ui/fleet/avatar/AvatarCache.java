/*
 * Supplies one avatar texture per account and must run on the GL thread. avatar first asks the
 * account's session, found through its slot, for a fresh pixmap. The first one it gets is written
 * as PNG and replaces any cached texture. Otherwise avatar falls back to the cached texture, or to
 * a PNG left on disk earlier, and caches a miss as null. close disposes every texture, so textures
 * handed out before it must not be used afterwards.
 */
package xyz.torravia.multi.ui.fleet.avatar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import xyz.torravia.multi.fleet.SlotAssignments;

/** Avatars (GL thread): from the session's port, kept as dataDir/avatars/<account>.png for closed sessions. */
public final class AvatarCache {
    private final Path dir;
    private final SlotAssignments assignments;
    private final IntFunction<AvatarPort> ports;
    // A key with a null value: looked for on disk, none there.
    private final Map<String, Texture> textures = new HashMap<>();
    // Accounts whose avatar was taken from the game this run; the PNG is written once.
    private final Set<String> fromGame = new HashSet<>();

    public AvatarCache(Path dataDir, SlotAssignments assignments, IntFunction<AvatarPort> ports) {
        this.dir = dataDir.resolve("avatars");
        this.assignments = assignments;
        this.ports = ports;
    }

    public Texture avatar(String account) {
        FileHandle png = Gdx.files.absolute(dir.resolve(account + ".png").toString());
        // Until a game avatar has been taken, every call asks the port again; a slot of 0 or less
        // means only the disk is tried.
        if (!fromGame.contains(account)) {
            int slot = assignments.slotOf(account);
            AvatarPort port = slot > 0 ? ports.apply(slot) : null;
            Pixmap pixmap = port == null ? null : port.avatar();
            if (pixmap != null) {
                fromGame.add(account);
                PixmapIO.writePNG(png, pixmap);
                Texture old = textures.put(account, new Texture(pixmap));
                // The map owned the replaced texture, a disk one or none, so it is disposed here.
                if (old != null) old.dispose();
                pixmap.dispose();
            }
        }
        // Disk is checked once per account; later calls return the cached texture or null.
        if (!textures.containsKey(account)) textures.put(account, png.exists() ? new Texture(png) : null);
        return textures.get(account);
    }

    public void close() {
        for (Texture t : textures.values()) {
            if (t != null) t.dispose();
        }
        textures.clear();
    }
}
