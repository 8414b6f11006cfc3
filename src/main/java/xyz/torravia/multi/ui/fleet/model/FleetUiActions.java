/*
 * The stage calls these methods: touchDown calls one method per clicked hit kind, and keyTyped
 * calls sendChat when Enter arrives with a non-empty draft.
 */
package xyz.torravia.multi.ui.fleet.model;

/** What the operator can do in the fleet window. */
public interface FleetUiActions {
    void navigate(FleetRoute route);

    void openPool(String poolId);

    void poolLogin(String poolId, PoolLoginAction action);

    void focusTile(int slot);

    void focusAccount(String account);

    void startLink();

    void cancelLink();

    void openLinkInBrowser();

    void copyLinkCode();

    /** Sends a chat line to the hero game. */
    void sendChat(String line);
}
