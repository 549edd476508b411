package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the fourth value.
 */
@SuppressWarnings({"unused"})
public interface Four<T> {

  // T is chosen per position, so the fourth slot has its own type.
  T getValue4();

  void setValue4(T value);
}
