/*
 * Stand-in for the update-check SDK that Entry.show calls, which can't be had here. There is no
 * update server, so the check finds no update and the activity goes on with its start.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
  private s() {}

  public static void g(Activity activity) {
    Log.i("AV-PORT-135483", "Update check: no update server, no update offered");
  }
}
