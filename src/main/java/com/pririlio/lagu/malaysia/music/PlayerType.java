/*
 * A one-value enum, so anything switching on it has exactly one case.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * How the audio player reaches its tracks; the screens only ever stream.
 */
public enum PlayerType {
    STREAM
}
