/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast text left blank.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28561$17 implements Runnable
   {
      final Podcast28561 outer;
      final AudioItem item;

      Podcast28561$17(Podcast28561 podcast, AudioItem audioitem)
      {
         

         outer = podcast;
         item = audioitem;
      }

      @Override
      public final void run()
      {
         outer.removeDialog(3);
         outer.clearLoading();
         // Unlike Podcast28561$16, this calls prepareTrackInfoDialog before the fields are set.
         // refreshTrackInfoFields then applies the new values.
         outer.prepareTrackInfoDialog();
         outer.trackInfoTitle = item.title;
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;
         outer.refreshTrackInfoFields();
         outer.showingTrackInfo = true;
         outer.showDialog(2);
      }
   }
