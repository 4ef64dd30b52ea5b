/*
 * Receives the result of a StreamInfoTask for one audio item: stream info goes to the owner's
 * showTrackInfo for that item, and the raw HTML is kept only for two specific error codes.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28563$15 implements com.mivorio.dev245803.app709825.StreamInfoTask.ExpandListener {

    final com.mivorio.dev245803.app709825.Podcast28563 owner;
    final AudioItem item;

    Podcast28563$15(Podcast28563 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onShoutcastInfo(com.mivorio.dev245803.app709825.ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int code) {
        // For codes -1 and -3 the HTML overwrites owner.lastBadHtml. Every other code is ignored.
        switch (code) {
        case -1: // fall through
        case -3:
            owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

}
