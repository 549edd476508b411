/*
 * Formats and compares decimal values given as BigDecimal, Double or any object whose string form
 * is a plain number. The string helpers treat only unsigned digits with an optional fraction as
 * numbers, as isNumeric tests. Other strings pass through unchanged.
 */
package com.torrorex.galaxis;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class NumberUtil {


    private static final Double MONEY_RANGE_UP = 0.01;
    private static final Double MONEY_RANGE_DOWN = -0.01;


    /**
     * 去掉数字字符串小数部分末尾多余的0（以及末尾的小数点）
     * 例如 1.2300 转换为 1.23, 5.00 转换为 5
     *
     * @param number 例如 1.2300
     */
    public static String decimalToString(Object number) {
        if (StringUtils.isNullOrEmpty(number)) return null;
        String result = String.valueOf(number);
        String numberStr = String.valueOf(number);
        if ("null".equals(number)) {
            return null;
        }
        // Only unsigned numbers containing a dot are trimmed, so -1.50 or 150 come back as given.
        // Because of the end anchor, the lazy 0+? still removes every trailing zero.
        if (isNumeric(numberStr) && numberStr.indexOf(".") > 0) {
            result = numberStr.replaceAll("0+?$", "");
            String lastStr = result.substring(result.length() - 1, result.length());
            if (".".equals(lastStr)) {
                result = result.replaceAll("[.]$", "");
            }
        }
        return result;
    }

    public static String dc2srWith2(Object number) {
        if (number instanceof BigDecimal) {
            // A BigDecimal is rounded directly, negatives included: 2.345 gives 2.35 and -2.345
            // gives -2.35.
            return String.valueOf(((BigDecimal) number).setScale(2, BigDecimal.ROUND_HALF_UP));
        } else {
            if (StringUtils.isNullOrEmpty(number)) return null;
            String result = String.valueOf(number);
            // Signed or otherwise non-numeric strings are returned without rounding.
            if (isNumeric(result)) {
                BigDecimal decimal = new BigDecimal(result);
                result = String.valueOf(decimal.setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            return result;
        }
    }

    public static String dc2srWith0(Object number) {
        if (StringUtils.isNullOrEmpty(number)) return null;
        String result = String.valueOf(number);
        if (isNumeric(result)) {
            BigDecimal decimal = new BigDecimal(result);
            result = String.valueOf(decimal.setScale(0, BigDecimal.ROUND_HALF_UP));
        }
        return result;
    }

    public static BigDecimal dc2flWith2(Object number) {
        if (number == null) return null;
        String str = number.toString();
        if (StringUtils.isNullOrEmpty(str)) return null;
        // This parses the string from dc2srWith2: -1.5 passes through it unrounded and becomes
        // -1.50 here, while abc makes the constructor throw NumberFormatException.
        BigDecimal result = new BigDecimal(NumberUtil.dc2srWith2(number)).setScale(2, BigDecimal.ROUND_HALF_UP);
        return result;
    }

    /**
     * 判断字符串是否是数字
     */
    public static boolean isNumeric(String str) {
        // Matches 12 and 12.5 but not -1, .5, 1. or 1e3.
        Pattern pattern = Pattern.compile("^[0-9]+(\\.[0-9]+)?$");
        boolean result = pattern.matcher(str).matches();
        return result;
    }

    /**
     * 当两数相减的值在正负0.01之间的时候默认相等
     */
    public static Boolean equels(Double d1, Double d2) {
        // Both bounds are exclusive: 1.005 against 1.0 differs by 0.005 and counts as equal, while
        // 1.02 against 1.0 does not.
        BigDecimal b1 = new BigDecimal(d1);
        BigDecimal b2 = new BigDecimal(d2);
        double result = b1.subtract(b2).doubleValue();
        if (result < MONEY_RANGE_UP && result > MONEY_RANGE_DOWN) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 舍去(保留一位小数)
     */
    public static BigDecimal oneDigit(BigDecimal number) {
        // ROUND_DOWN truncates toward zero, so -1.29 becomes -1.2. noneDigit does the same at
        // scale 0.
        return number.setScale(1, BigDecimal.ROUND_DOWN);
    }

    /**
     * 舍去(无小数)
     */
    public static BigDecimal noneDigit(BigDecimal number) {
        return number.setScale(0, BigDecimal.ROUND_DOWN);
    }

    public static String getCoupongetDiscountValue(BigDecimal discountValue) {
        if (null != discountValue && discountValue.compareTo(BigDecimal.ZERO) >= 0) {
            // Dividing by ten always terminates, so this exact divide cannot throw. 85 gives 8.5,
            // 80 gives 8 and zero gives 0, while null or negative input returns null.
            BigDecimal decimal = discountValue.divide(new BigDecimal("10"));
            return decimalToString(decimal);
        } else {
            return null;
        }
    }
}
