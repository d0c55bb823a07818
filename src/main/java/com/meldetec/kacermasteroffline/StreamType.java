/*
 * Has a single constant, STREAM, and no behaviour of its own.
 */
package com.meldetec.kacermasteroffline;

/**
 * How the player gets its items; saved by name in the preferences.
 */
enum StreamType {
    STREAM
}
