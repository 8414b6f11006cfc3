/*
 * Stores the account list as given, one entry per slot starting at slot 1, and answers lookups
 * from slot to account and from account to slot.
 */
package xyz.torravia.multi.fleet;

import java.util.ArrayList;
import java.util.List;

/** Which account sits in which slot: account i of the list in slot i; a blank entry leaves its slot empty. */
public final class SlotAssignments {
    private final List<String> accounts = new ArrayList<>();

    public SlotAssignments(List<String> accounts) {
        // Blank entries become null and others are trimmed, so " a1 " sits in its slot as a1.
        for (String a : accounts) this.accounts.add(a == null || a.isBlank() ? null : a.trim());
    }

    /** The slot's account, null when it has none. */
    public String accountOf(int slot) {
        return slot >= 1 && slot <= accounts.size() ? accounts.get(slot - 1) : null;
    }

    /** The account's slot, 0 when it has none. */
    public int slotOf(String account) {
        // indexOf finds the first match, so a duplicated account resolves to its lower slot; an
        // unknown account gives -1 + 1 = 0.
        return account == null ? 0 : accounts.indexOf(account) + 1;
    }
}
