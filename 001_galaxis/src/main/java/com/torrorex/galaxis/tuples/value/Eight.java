package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the eighth value.
 */
@SuppressWarnings({"unused"})
public interface Eight<T> {

  // T is chosen per position, so the eighth slot has its own type.
  T getValue8();

  void setValue8(T value);
}
