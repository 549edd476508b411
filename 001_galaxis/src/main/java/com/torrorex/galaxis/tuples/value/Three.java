package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the third value.
 */
@SuppressWarnings({"unused"})
public interface Three<T> {

  // T is chosen per position, so the third slot has its own type.
  T getValue3();

  void setValue3(T value);
}
