/*
 * Passes the activity to s.g, logging any RuntimeException as a warning rather than letting it
 * propagate.
 */
package org.lorvolin.port135483;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
  public static void show(Activity activity) {
    try {
      s.g(activity);
    } catch (RuntimeException e) {
      // Errors and other non-runtime throwables are not caught here.
      Log.w("AV-PORT-135483", "Update check unavailable", e);
    }
  }

}
