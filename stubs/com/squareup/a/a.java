package com.squareup.a;

/**
 * Stand-in for an obfuscated library singleton (com.squareup.a.a) that the application keeps a reference to and
 * never calls.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
