package com.torrorex.galaxis.validate;

/**
 * 结果类别
 */
public class ValidateResultType {

    /**
     * 错误类型
     */
    public static String Error = "Error";

    /**
     * 警告类型
     */
    public static String Warning = "Warning";
}
