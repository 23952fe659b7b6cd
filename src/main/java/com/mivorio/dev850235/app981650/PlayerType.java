/*
 * Lists the audio service's player kinds; STREAM is the only one.
 */
package com.mivorio.dev850235.app981650;

/**
 * The player the audio service uses. Intents carry it as its ordinal, 0, so STREAM comes first.
 */
public enum PlayerType {
    STREAM
}
