/*
 * Passes track events for one audio item back to its owner: track info goes to showTrackInfo with
 * that item, and some status messages are stored on the owner.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28564$15 implements com.mivorio.dev245803.app709825.TaskCallbacks.TrackListener
{
    final Podcast28564 owner;
    final AudioItem item;
    
    Podcast28564$15(Podcast28564 podcast28564, AudioItem audioitem)
    {
        owner = podcast28564;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onStatusChange(String message, int type)
    {
    	switch (type)
    	{
            // Only types -3 and -1 store the message in lastBadHtml, each replacing the one
            // before; every other type is ignored.
            case -3:
            case -1:
    			owner.lastBadHtml = message;
                break;
            default:
                break;
    	}
    }
}
