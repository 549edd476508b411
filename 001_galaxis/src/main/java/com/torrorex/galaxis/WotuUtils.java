/*
 * printBanner logs a named block of properties as pretty JSON between separator lines.
 * mapToMetaArray turns a list of row maps into one ordered column set plus a row-by-column value
 * array, held together in MetaArray.
 */
package com.torrorex.galaxis;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WotuUtils {
    public static Logger LOGGER = LoggerFactory.getLogger(WotuUtils.class);

    public static void printBanner(Logger log, String name, Map<String, String> props) {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n================================ ").append(name).append("\r\n");
        sb.append(YvanUtil.toJsonPretty(props));
        sb.append("\r\n================================");
        log.info(sb.toString());
    }


    public static MetaArray mapToMetaArray(List<Map<String, Object>> dataList) {
        if (dataList.size() <= 0) {
            return new MetaArray(Sets.newLinkedHashSet(), new Object[0][0]);
        }

        // The columns are the union of all keys in first-seen order, and the LinkedHashSet keeps
        // that order for the fill loop below. Example: rows {a:1,b:2} and {b:3,c:4} give fields
        // a,b,c and data [[1,2,null],[null,3,4]]. An empty list gives an empty set and a 0x0
        // array.
        Set<String> fields = Sets.newLinkedHashSet();
        int col = 0;

        for (int rowIdx = 0; rowIdx < dataList.size(); rowIdx++) {
            Map<String, Object> row = dataList.get(rowIdx);

            for (Map.Entry<String, Object> entry : row.entrySet()) {
                fields.add(entry.getKey());
            }
        }

        Object[][] data = new Object[dataList.size()][fields.size()];
        for (int rowIdx = 0; rowIdx < dataList.size(); rowIdx++) {
            Map<String, Object> row = dataList.get(rowIdx);
            col = 0;
            for (String colName : fields) {
                if (row.containsKey(colName)) {
                    data[rowIdx][col] = row.get(colName);
                }

                col++;
            }
        }

        return new MetaArray(fields, data);
    }


    @Data
    @AllArgsConstructor
    public static class MetaArray {
        Set<String> fields;
        Object[][] data;
    }
}
