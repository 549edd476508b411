/*
 * Collects strings per thread in a thread-local list: add appends to the current thread's list,
 * and closing any instance discards it, so the next use starts empty.
 */
package com.torrorex.galaxis.mvc;

import com.google.common.collect.Lists;

import java.util.List;

public class SqlContext implements AutoCloseable {

    static final ThreadLocal<List<String>> ctx = ThreadLocal.withInitial(Lists::newArrayList);

    public static List<String> current() {
        return ctx.get();
    }

    public static void add(String msg) {
        List<String> msgs = ctx.get();
        msgs.add(msg);
        ctx.set(msgs);
    }

    @Override
    public void close() {
        ctx.remove();
    }
}
