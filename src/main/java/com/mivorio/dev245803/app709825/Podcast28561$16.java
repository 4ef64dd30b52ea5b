/*
 * Fills the outer Podcast28561's track-info fields once an item's metadata has loaded, then opens
 * the track-info dialog.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28561$16 implements MetadataListener
   {
      final Podcast28561 outer;
      final AudioItem item;

      Podcast28561$16(Podcast28561 podcast, AudioItem audioitem)
      {
         

         outer = podcast;
         item = audioitem;
      }

      @Override
      public final void onMetadataLoaded(TrackInfo trackInfo)
      {
         // Dialog 3 is removed and the loading state is cleared before dialog 2 is shown.
         outer.removeDialog(3);
         outer.clearLoading();
         outer.trackInfoTitle = item.title;
         if(trackInfo != null)
         {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
         } else
         {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
         }
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;
         // The fields are refreshed and showingTrackInfo is set before showDialog(2), so the
         // dialog opens with this item's values.
         outer.refreshTrackInfoFields();
         outer.showingTrackInfo = true;
         outer.prepareTrackInfoDialog();
         outer.showDialog(2);
      }
   }
