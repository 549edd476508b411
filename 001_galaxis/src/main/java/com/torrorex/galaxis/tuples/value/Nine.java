package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the ninth value.
 */
@SuppressWarnings({"unused"})
public interface Nine<T> {

  // T is chosen per position, so the ninth slot has its own type.
  T getValue9();

  void setValue9(T value);
}
