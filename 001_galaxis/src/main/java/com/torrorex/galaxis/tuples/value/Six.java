package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the sixth value.
 */
@SuppressWarnings({"unused"})
public interface Six<T> {

  // T is chosen per position, so the sixth slot has its own type.
  T getValue6();

  void setValue6(T value);
}
