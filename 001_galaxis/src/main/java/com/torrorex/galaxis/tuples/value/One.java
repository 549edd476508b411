package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the first value.
 */
@SuppressWarnings({"unused"})
public interface One<T> {

  // T is chosen per position, so the first slot has its own type.
  T getValue1();

  void setValue1(T value);
}
