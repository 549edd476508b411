package com.torrorex.galaxis;

/**
 * Two values whose fields can be reassigned.
 */
public class Tuple<A, B> {
    public A v1;
    public B v2;

    public Tuple(A first, B second) {
        this.v1 = first;
        this.v2 = second;
    }
}
