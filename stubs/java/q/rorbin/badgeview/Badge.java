// Stand-in for the QBadgeView badge library (not served): the badge interface, with the
// members the list adapters call through it.
package q.rorbin.badgeview;

/**
 * Declares only these members; the library's Badge declares many more.
 */
public interface Badge {
    /** Badge text colour. */
    Badge setBadgeTextColor(int color);

    /** Sets the text and shows the badge; "" shows a plain dot, null hides it. */
    Badge setBadgeText(String text);

    /** Badge background colour. */
    Badge setBadgeBackgroundColor(int color);

    /** Hides the badge. */
    void hide(boolean animate);
}
