package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the second value.
 */
@SuppressWarnings({"unused"})
public interface Two<T> {

  // T is chosen per position, so the second slot has its own type.
  T getValue2();

  void setValue2(T value);
}
