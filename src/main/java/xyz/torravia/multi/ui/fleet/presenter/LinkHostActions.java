/*
 * Callbacks the host supplies so that linking can open a URL and copy text.
 */
package xyz.torravia.multi.ui.fleet.presenter;

/** The host side of device linking. */
public interface LinkHostActions {
    void openUrl(String url);

    void copyText(String text);
}
