/*
 * Holds fixed lookup tables, one per enum, that turn a constant's ordinal into a 1-based case
 * number. For example, PlayOrder.SHUFFLE maps to 2 whatever its declaration position. Each array
 * is filled once during class initialization and only read afterwards. A slot that is never
 * assigned stays 0.
 */
package com.meldetec.kacermasteroffline;

/**
 * Enum switch maps
 */
final class PlaybackSwitchMaps
{

  /**
   * Sized from values().length, so every constant of the enum has a slot, including constants not
   * listed below.
   */
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$PlayOrder = new int[PlayOrder.values().length];
  /**
   * Declared without a value; the static block below assigns this and the next two arrays exactly
   * once.
   */
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$PlaylistStatus;
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$PlaybackState;
  static final int[] $SwitchMap$com$meldetec$kacermasteroffline$RepeatMode;

  static {
    // If a listed constant does not exist in the enum at run time, NoSuchFieldError is swallowed
    // and its slot stays 0 instead of class initialization failing.
    try {
      $SwitchMap$com$meldetec$kacermasteroffline$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (final NoSuchFieldError e) {
    }
    try {
      // With SEQUENTIAL 1 and SHUFFLE 2, any other PlayOrder constant reads 0.
      $SwitchMap$com$meldetec$kacermasteroffline$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (final NoSuchFieldError e) {
    }
    // PlaylistStatus maps ERROR_SAVING to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3. Readers
    // rely on these numbers, not on ordinals.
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
    // PlaybackState gets Preparing 1, Stopped 2, Playing 3 and Paused 4; any other state reads 0.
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
    // RepeatMode gets OFF 1, ONE_TRACK 2 and ALL_TRACKS 3.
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
