/*
 * The kernel's callback into the fleet; unavailable() returns one that ignores every slot change.
 */
package xyz.torravia.multi.kernel;

/** What the kernel tells the fleet. */
public interface ControlPlane {
    void slotChanged(int slot, boolean open);

    static ControlPlane unavailable() {
        return (slot, open) -> { };
    }
}
