package com.mivorio.dev245803.app709825;

/**
 * How an episode is played: STREAM plays it from its address, DOWNLOAD downloads it first and then plays the file.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
