/*
 * Holds one computed figure for display: a caption and an original input value, both given at
 * construction, plus a result, a description and a formula text. Every field is mutable and no
 * value is checked.
 */
package com.torrorex.galaxis;

import java.math.BigDecimal;

public class ComputDesc {


    //计算结果
    private BigDecimal result;
    //显示名称
    private String caption;
    //原初数值
    private BigDecimal inputValue;
    //描述
    private String desc;
    //公式
    private String express;


    /**
     * Only caption and input are set here, so getResult, getDesc and getExpress return null until
     * their setters run.
     */
    public ComputDesc(String caption, BigDecimal inputValue) {
        this.caption = caption;
        this.inputValue = inputValue;
    }


    public BigDecimal getResult() {
        return result;
    }

    public String getCaption() {
        return caption;
    }

    public BigDecimal getInputValue() {
        return inputValue;
    }

    public String getDesc() {
        return desc;
    }

    public String getExpress() {
        return express;
    }

    public void setResult(final BigDecimal result) {
        this.result = result;
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    public void setInputValue(final BigDecimal inputValue) {
        this.inputValue = inputValue;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    public void setExpress(final String express) {
        this.express = express;
    }
}
