/*
 * Pins the rules of NumberUtil's formatting, rounding and comparison, of
 * FileUtilExt.normalizePath's joining of path segments, and of WotuUtils.mapToMetaArray's turning
 * of row maps into a column list plus a value grid.
 */
package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

    @Test
    void numberUtilTrimsRoundsAndCompares() {
        // Trailing zeros drop for these non-negative values, while "-1.50" keeps its form; the
        // text "null" and "" both yield null.
        assertThat(NumberUtil.decimalToString("1.2300")).isEqualTo("1.23");
        assertThat(NumberUtil.decimalToString(new BigDecimal("5.00"))).isEqualTo("5");
        assertThat(NumberUtil.decimalToString("-1.50")).isEqualTo("-1.50");
        assertThat(NumberUtil.decimalToString("null")).isNull();
        assertThat(NumberUtil.decimalToString("")).isNull();

        // Rounding is half-up to two places, so 2.345 gives 2.35 and a BigDecimal 1.005 gives
        // 1.01; unparsable text comes back unchanged here, while dc2flWith2 throws on it.
        assertThat(NumberUtil.dc2srWith2("2.345")).isEqualTo("2.35");
        assertThat(NumberUtil.dc2srWith2(new BigDecimal("1.005"))).isEqualTo("1.01");
        assertThat(NumberUtil.dc2srWith2("abc")).isEqualTo("abc");
        assertThat(NumberUtil.dc2srWith0("2.5")).isEqualTo("3");
        assertThat(NumberUtil.dc2flWith2(1.239)).isEqualTo(new BigDecimal("1.24"));
        assertThatThrownBy(() -> NumberUtil.dc2flWith2("abc")).isInstanceOf(NumberFormatException.class);

        // isNumeric rejects a minus sign and an exponent; equels counts a difference of 0.005 as
        // equal but 0.01 as not.
        assertThat(NumberUtil.isNumeric("12.5")).isTrue();
        assertThat(NumberUtil.isNumeric("-1")).isFalse();
        assertThat(NumberUtil.isNumeric("1e3")).isFalse();
        assertThat(NumberUtil.equels(1.005, 1.0)).isTrue();
        assertThat(NumberUtil.equels(1.0, 1.01)).isFalse();
        // oneDigit and noneDigit cut toward zero instead of rounding (-1.29 to -1.2, 1.99 to 1);
        // the coupon value divides by ten and drops a .0, and -1 gives null.
        assertThat(NumberUtil.oneDigit(new BigDecimal("-1.29"))).isEqualTo(new BigDecimal("-1.2"));
        assertThat(NumberUtil.noneDigit(new BigDecimal("1.99"))).isEqualTo(new BigDecimal("1"));
        assertThat(NumberUtil.getCoupongetDiscountValue(new BigDecimal("85"))).isEqualTo("8.5");
        assertThat(NumberUtil.getCoupongetDiscountValue(new BigDecimal("80"))).isEqualTo("8");
        assertThat(NumberUtil.getCoupongetDiscountValue(new BigDecimal("-1"))).isNull();
    }

    @Test
    void normalizePathJoinsAndResolvesSegments() {
        // Segments join with single slashes into an absolute path; ".." removes the previous
        // segment, a FILE: prefix is dropped and backslashes count as separators.
        assertThat(FileUtilExt.normalizePath("a/", "/b", "./c")).isEqualTo("/a/b/c");
        assertThat(FileUtilExt.normalizePath("x/../y")).isEqualTo("/y");
        assertThat(FileUtilExt.normalizePath("FILE:/tmp//data\\in")).isEqualTo("/tmp/data/in");
        // Lists and arrays are flattened in order, the trailing bare 7 does not appear in the
        // result, "./" resolves against user.dir, and no arguments give "".
        assertThat(FileUtilExt.normalizePath(List.of("a", 1), new Object[]{"b"}, new String[]{"c"}, 7)).isEqualTo("/a/1/b/c");
        assertThat(FileUtilExt.normalizePath("./d")).isEqualTo(FileUtilExt.normalizePath(System.getProperty("user.dir"), "d"));
        assertThat(FileUtilExt.normalizePath()).isEqualTo("");
    }

    @Test
    void mapToMetaArrayTakesTheUnionOfColumns() {
        // Columns are the union of keys in first-seen order; a row without a column gets null
        // there, and no rows give no fields.
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("a", 1);
        first.put("b", 2);
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("c", 3);
        second.put("a", 4);

        WotuUtils.MetaArray meta = WotuUtils.mapToMetaArray(List.of(first, second));

        assertThat(meta.getFields()).containsExactly("a", "b", "c");
        assertThat(meta.getData()).isDeepEqualTo(new Object[][]{{1, 2, null}, {4, null, 3}});
        assertThat(WotuUtils.mapToMetaArray(List.of()).getFields()).isEmpty();
    }
}
