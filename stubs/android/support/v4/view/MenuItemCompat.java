package android.support.v4.view;

/**
 * Stand-in for the support library's MenuItemCompat: the same obfuscated members as {@link g}, inherited from it.
 */
public class MenuItemCompat extends g {
}
