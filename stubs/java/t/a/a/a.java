// Stand-in for an outside badge-view library (not served): the badge interface, with the
// members the list adapters call through it.
package t.a.a;

public interface a {
    /** Badge text colour. */
    a a(int color);

    /** Sets the text and shows the badge; "" shows a plain dot, null hides it. */
    a c(String text);

    /** Badge background colour. */
    a d(int color);

    /** Hides the badge. */
    a e(boolean animate);
}
