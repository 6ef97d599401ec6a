/*
 * A single-value enum of playback modes; STREAM is its only constant.
 */
package com.mivorio.dev455392.app938495;

/** How the screens play a track. */
public enum PlayerType {
    STREAM
}
