/*
 * Holds one validation finding: a message, the checked object, a key naming the failing item, a
 * level tag and the validator that reported it, plus a list of nested findings. Objects are built
 * through the two constructors and stay fully mutable through the setters; ValidationResults
 * collects them through addResult.
 */
package com.torrorex.galaxis.validate;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 校验结果
 */
public class ValidationResult {

    /**
     * 信息内容
     */
    private String message;

    /**
     * 异常项名称
     */
    private String key;

    /**
     * 问题级别
     */
    private String tag;

    /**
     * 被校验的对象
     */
    private Object target;

    /**
     * 问题校验器
     */
    private Validator validator;

    /**
     * 嵌套的信息
     */
    private List<ValidationResult> nestedValidationResults;

    /**
     * 生成一个无嵌套的对象
     *
     * @param message       不在嵌套中 信息主体
     * @param target        对象
     * @param key           键
     * @param tag           问题级别
     * @param validator     验证器
     */
    public ValidationResult(String message, Object target, String key, String tag, Validator validator) {
        // Starts with an empty, mutable Guava ArrayList, so a result built this way has no nested
        // findings, yet getNestedValidationResults returns a list and not null, and callers can
        // add to it.
        this(message, target, key, tag, validator, Lists.newArrayList());
    }

    /**
     * Keeps the given list itself, so later changes made through that list show up in this result;
     * nothing here checks for null, so a null list stays null.
     */
    public ValidationResult(String message, Object target, String key, String tag, Validator validator, List<ValidationResult> nestedValidationResults) {
        this.message = message;
        this.key = key;
        this.target = target;
        this.tag = tag;
        this.validator = validator;
        this.nestedValidationResults = nestedValidationResults;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public String getTag() {
        return tag;
    }

    public Object getTarget() {
        return target;
    }

    public Validator getValidator() {
        return validator;
    }

    /**
     * Returns the stored list itself, so adding to it changes this result's nested findings.
     */
    public List<ValidationResult> getNestedValidationResults() {
        return nestedValidationResults;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public void setTarget(final Object target) {
        this.target = target;
    }

    public void setValidator(final Validator validator) {
        this.validator = validator;
    }

    public void setNestedValidationResults(final List<ValidationResult> nestedValidationResults) {
        this.nestedValidationResults = nestedValidationResults;
    }
}
