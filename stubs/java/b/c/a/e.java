// Stand-in for the outside seek-bar library's change event: only the members the app calls.
package b.c.a;

/**
 * One change of a {@link g}'s progress.
 */
public class e {
    /**
     * The new progress, 0..100.
     */
    public int a;
    /**
     * True when the user made the change by touch.
     */
    public boolean c;

    public e(int progress, boolean fromUser) {
        this.a = progress;
        this.c = fromUser;
    }
}
