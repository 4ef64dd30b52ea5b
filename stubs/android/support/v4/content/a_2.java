package android.support.v4.content;

/**
 * Stand-in for ContextCompat under its obfuscated name (a_2): the same calls, inherited from ContextCompat.
 */
public class a_2 extends ContextCompat {
}
