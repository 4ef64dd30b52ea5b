/*
 * Abstract content provider base holding a per-thread Boolean flag.
 */
package com.mivorio.dev245803.app709825;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
  extends ContentProvider
{
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
