/*
 * Holds three values of independent types in public final fields, also readable through v1(), v2()
 * and v3(). toString prints all three.
 */
package com.torrorex.galaxis;

public class Tuple3<A, B, C> {
    public final A v1;
    public final B v2;
    public final C v3;

    public Tuple3(A first, B second, C third) {
        this.v1 = first;
        this.v2 = second;
        this.v3 = third;
    }

    public A v1() {
        return v1;
    }

    public B v2() {
        return v2;
    }

    public C v3() {
        return v3;
    }

    @Override
    public String toString() {
        return "Tuple3{" + "v1=" + v1 + ", v2=" + v2 + ", v3=" + v3 + '}';
    }
}
