/*
 * Enumerates transport states named after UPnP AVTransport state values, plus UNKNOWN.
 */
package com.renrilin.advantage.sonos;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum TransportState {
    UNKNOWN,
    STOPPED,
    TRANSITIONING,
    PLAYING,
    PAUSED_PLAYBACK,
    PAUSED_RECORDING,
    RECORDING,
    NO_MEDIA_PRESENT;
    /**
     * ENTRIES is built once from values(), so getEntries returns the same list on every call
     * instead of a fresh array copy.
     */
    private final static  EnumEntries<com.renrilin.advantage.sonos.TransportState> ENTRIES = EnumEntriesKt.enumEntries(values());
    
    TransportState() {
    }
    
    @NotNull()
    public static kotlin.enums.EnumEntries<com.renrilin.advantage.sonos.TransportState> getEntries() {
        return ENTRIES;
    }
}
