package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the fifth value.
 */
@SuppressWarnings({"unused"})
public interface Five<T> {

  // T is chosen per position, so the fifth slot has its own type.
  T getValue5();

  void setValue5(T value);
}
