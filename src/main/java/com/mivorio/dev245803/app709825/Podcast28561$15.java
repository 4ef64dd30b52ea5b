/*
 * Passes the outcome of a stream-info lookup for one audio item back to the outer Podcast28561.
 * Shoutcast info goes to its track-info display, and certain errors keep their text in
 * lastBadHtml.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28561$15 implements StreamInfoTask.ExpandListener
   {
      final Podcast28561 outer;
      final AudioItem item;

      Podcast28561$15(Podcast28561 podcast, AudioItem audioitem)
      {
         

         outer = podcast;
         item = audioitem;
      }

      @Override
      public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
      {
         outer.showTrackInfo(item, shoutcastinfo);
      }

      @Override
      public final void onError(String s, int i)
      {
         // Codes -3 and -1 store the error text s. Code -2 and any other code are ignored.
         switch(i)
         {
         case -3: 
         case -1: 
            outer.lastBadHtml = s;
            break;

         case -2: 
         default:
            break;
         }
      }
   }
