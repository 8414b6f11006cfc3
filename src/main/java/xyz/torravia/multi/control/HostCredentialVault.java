/*
 * Loads account passwords once from a properties file and hands each one out as a char array on
 * request; nothing is ever written back.
 */
package xyz.torravia.multi.control;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The accounts' passwords, from {@code vault.properties} ({@code account=password}). */
public final class HostCredentialVault {
    private final Properties passwords = new Properties();

    private HostCredentialVault() {
    }

    /** A missing file is an empty vault. */
    public static HostCredentialVault open(Path file) {
        HostCredentialVault vault = new HostCredentialVault();
        // A missing file gives an empty vault, but a file that exists and can't be read throws
        // UncheckedIOException.
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                vault.passwords.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return vault;
    }

    /** The account's password, null when the vault has none. */
    public char[] password(String account) {
        String p = passwords.getProperty(account);
        // toCharArray gives each caller its own array, so clearing it after use leaves the vault's
        // stored value untouched.
        return p == null ? null : p.toCharArray();
    }
}
