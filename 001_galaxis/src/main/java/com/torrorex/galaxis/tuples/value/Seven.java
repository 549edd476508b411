package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the seventh value.
 */
@SuppressWarnings({"unused"})
public interface Seven<T> {

  // T is chosen per position, so the seventh slot has its own type.
  T getValue7();

  void setValue7(T value);
}
