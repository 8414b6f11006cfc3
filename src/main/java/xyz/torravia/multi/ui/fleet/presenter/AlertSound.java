/*
 * Single-method callback that takes an alert tier.
 */
package xyz.torravia.multi.ui.fleet.presenter;

public interface AlertSound {
    void play(int tier);
}
