/*
 * Keeps constant lookup tables that map each enum constant's ordinal to a 1-based case number,
 * independent of declaration order. The tables are built once when the class initializes and read
 * afterwards. For example, RepeatMode.ALL_TRACKS yields 3. A constant with no assignment below
 * reads 0.
 */
package com.meldetec.kacermasteroffline;

/**
 * Enum switch maps
 */
final class PlayerSwitchMaps
{

  /**
   * One slot per PlayOrder constant; slots not assigned below remain 0.
   */
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$PlayOrder = new int[PlayOrder.values().length];
  /**
   * Left unassigned here and given its array exactly once in the static block, like the next two
   * fields.
   */
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$PlaylistStatus;
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$PlaybackState;
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$RepeatMode;

  static {
    // Each assignment sits in its own try, so a constant missing at run time only leaves its own
    // slot at 0 and the rest are still filled.
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {
    }
    try {
      // SEQUENTIAL reads 1 and SHUFFLE reads 2.
      $SwitchMap$com$meldetec$kacermasteroffline$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {
    }
    // PlaylistStatus numbering is ERROR_SAVING 1, ERROR_LOADING 2, ERROR_EXPANDING 3. Any code
    // reading this array depends on these numbers, not on declaration order.
    $SwitchMap$com$meldetec$kacermasteroffline$PlaylistStatus = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (final NoSuchFieldError e) {
    }
    // PlaybackState numbering: Preparing 1, Stopped 2, Playing 3, Paused 4; other states read 0.
    $SwitchMap$com$meldetec$kacermasteroffline$PlaybackState = new int[PlaybackState.values().length];
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    } catch (final NoSuchFieldError e) {
    }
    // RepeatMode numbering: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
    $SwitchMap$com$meldetec$kacermasteroffline$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (final NoSuchFieldError e) {
    }
  }

}
