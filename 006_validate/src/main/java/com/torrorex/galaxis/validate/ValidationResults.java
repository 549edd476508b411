/*
 * Collects ValidationResult entries in insertion order in one ArrayList; a run counts as valid
 * only when no entry at all has been added, whatever its tag, so even a Warning makes isValid
 * false.
 */
package com.torrorex.galaxis.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验结果累积器
 */
public class ValidationResults {


    /**
     * 检查校验结果是否正确
     *
     * @return true 为正确
     */
    public boolean isValid() {
        return validationResults.size() == 0;
    }

    /**
     * 返回 validationResults
     */
    public List<ValidationResult> getValidationResults() {
        // Returns the backing list itself, so callers that add to it also change size() and
        // isValid().
        return validationResults;
    }

    /**
     * 计算触发的异常结果数量
     */
    public int size() {
        return validationResults.size();
    }


    /**
     * 校验结果
     */
    private List<ValidationResult> validationResults = new ArrayList<ValidationResult>();

    /**
     * 增加错误信息
     *
     * @param validationResult 校验结果
     */
    public void addResult(ValidationResult validationResult) {
        validationResults.add(validationResult);
    }

    /**
     * 向当前集合中增加结果
     *
     * @param sourceValidationResults 校验结果列表
     */
    public void addAllResults(List<ValidationResult> sourceValidationResults) {
        // Appends every element of the given list in its order; a null list throws
        // NullPointerException from ArrayList.addAll.
        validationResults.addAll(sourceValidationResults);
    }
}
