/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28563$18 implements Runnable {
    final com.mivorio.dev245803.app709825.Podcast28563 owner;

    Podcast28563$18(Podcast28563 _owner) {
        owner = _owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast, so this must run on a thread that can
        // show UI.
        android.widget.Toast toast = android.widget.Toast.makeText(owner, com.mivorio.dev245803.app709825.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG);
        toast.show();
    }
}
