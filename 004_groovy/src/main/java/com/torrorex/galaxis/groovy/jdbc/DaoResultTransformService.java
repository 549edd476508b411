/*
 * Rewrites a result row in place. For each entry, every DaoResultConvert bean is asked in list
 * order, and each match replaces the value. A later converter therefore sees an earlier one's
 * output.
 */
package com.torrorex.galaxis.groovy.jdbc;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Applies the DaoResultConvert beans to each value of a result row.
 */
public class DaoResultTransformService {

    @Autowired
    private List<DaoResultConvert> converts;

    public void convert(Map<String, Object> row) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            for (DaoResultConvert convert : converts) {
                if (convert.isMatch(row, entry.getKey(), entry.getValue())) {
                    // setValue changes no keys, so iterating the entry set while writing stays
                    // valid.
                    entry.setValue(convert.transform(row, entry.getKey(), entry.getValue()));
                }
            }
        }
    }
}
