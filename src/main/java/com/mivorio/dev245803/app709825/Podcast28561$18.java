/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the outer Podcast28561 as the context.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28561$18 implements Runnable
   {
      final Podcast28561 outer;

      Podcast28561$18(Podcast28561 podcast)
      {
         

         outer = podcast;
      }

      @Override
      public final void run()
      {
         outer.removeDialog(3);
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
