/*
 * Converts loose date inputs (strings, java.util.Date or Joda DateTime) into JDBC Timestamp or
 * Time values. Non-string inputs are first printed as "yyyy-MM-dd HH:mm:ss" text and then parsed
 * back by str2Date, so anything below whole seconds is lost. For example, a time ending in .789
 * seconds comes back at .000. Null and blank inputs yield null. Other types, and strings of
 * unsupported length, throw RuntimeException.
 */
package com.torrorex.galaxis.groovy.jdbc.utils;

import com.torrorex.galaxis.DateUtils;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DbValueUtils {
    /**
     * Used both for the Date/DateTime round trip and for parsing 19-character strings.
     */
    private  static String pattern = "yyyy-MM-dd HH:mm:ss";

    /**
     * 转化为joda.time.DateTime类型
     */
    private static DateTime getJavaDate(Object colValue) {
        DateTime javaDate = null;
        if (colValue instanceof String) {
            javaDate = str2Date(String.valueOf(colValue));
        } else if (colValue instanceof Date) {
            Date date = (Date) colValue;
            String strDate = DateUtils.format(date, pattern);
            javaDate = str2Date(strDate);
        }  else if (colValue instanceof DateTime) {
            DateTime date = new DateTime(colValue);
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            String strDate = formatter.print(date);
            javaDate = str2Date(strDate);
        } else if (colValue != null) {
            // Only a non-null value of an unsupported type throws. A null colValue falls through
            // and returns null.
            throw new RuntimeException("不支持的日期类型");
        }
        return javaDate;
    }

    /**
     * 转换成jdbc支持的时间戳类型
     */
    public static Timestamp toTimestamp(Object colValue) {
        DateTime javaDate = getJavaDate(colValue);

        if (javaDate == null){
            return null;
        }
        return new Timestamp(javaDate.getMillis());
    }

    /**
     * 转换成jdbc支持的时间类型
     */
    public static Time toTime(Object colValue) {
        DateTime javaDate = getJavaDate(colValue);

        if (javaDate == null){
            return null;
        }
        // The full millisecond value is kept, so a Time built from a date-and-time string still
        // carries its date part.
        return new Time(javaDate.getMillis());
    }

    /**
     * String到Date的转化
     */
    public static DateTime str2Date(String strDate) {
        if (StringUtils.isBlank(strDate)) return null;
        DateTime javaDate = null;
        // The format is chosen by length alone. 10 characters parse as "yyyy-MM-dd" at midnight,
        // 19 characters use the full pattern, 8 characters parse as "HH:mm:ss" with the
        // formatter's default date fields, and 13 characters are read as a number of epoch
        // milliseconds.
        if (strDate.length() == 10) {
            javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern("yyyy-MM-dd"));
        } else if (strDate.length() == 19) {
            javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern(pattern));
        } else if (strDate.length() == 8) {
            javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern("HH:mm:ss"));
        } else if (strDate.length() == 13) {
            javaDate = new DateTime(Long.parseLong(strDate));
        } else {
            // Any other length throws, including a timestamp with fractional seconds such as a
            // 23-character value.
            throw new RuntimeException("不支持的日期格式!请输入yyyy-MM-dd HH:mm:ss或yyyy-MM-dd格式");
        }

        return javaDate;
    }


    /**
     * Prints the current time after converting it through the java.util.Date branch.
     */
    public static void main(String[] args){
        System.out.println(DbValueUtils.toTimestamp(new Date()));
    }
}
