// Stand-in for the outside seek-bar library's change listener: only the members the app calls.
package b.c.a;

/**
 * Listener for {@link g}.
 */
public interface c_2 {
    /**
     * Called on every change of progress, from touch or from setProgress.
     */
    void a(e e);

    /**
     * Called when a finger starts dragging the seek bar.
     */
    void b(g g);

    /**
     * Called when the finger is lifted or the touch is cancelled.
     */
    void a(g g);
}
