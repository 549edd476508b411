package com.torrorex.galaxis.tuples.value;

/**
 * Holder of the tenth value.
 */
@SuppressWarnings({"unused"})
public interface Ten<T> {

  // T is chosen per position, so the tenth slot has its own type.
  T getValue10();

  void setValue10(T value);
}
