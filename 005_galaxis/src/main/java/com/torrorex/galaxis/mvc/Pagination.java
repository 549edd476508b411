/*
 * Carries a total count, which newBootstrapPaginationData writes out as "total".
 */
package com.torrorex.galaxis.mvc;

public class Pagination {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
