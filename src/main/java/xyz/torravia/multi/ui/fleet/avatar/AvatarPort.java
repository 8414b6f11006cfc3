package xyz.torravia.multi.ui.fleet.avatar;

import com.badlogic.gdx.graphics.Pixmap;

/** A session's avatar picture. */
public interface AvatarPort {
    /** A new pixmap that the caller disposes, or null while the game has none. */
    Pixmap avatar();
}
