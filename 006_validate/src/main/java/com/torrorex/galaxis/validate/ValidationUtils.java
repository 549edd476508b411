/*
 * Wraps a Bean Validation validator and turns each constraint violation found on an object into a
 * ValidationResult inside a fresh ValidationResults.
 */
package com.torrorex.galaxis.validate;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

/**
 * 统一校验器
 */
public class ValidationUtils {

    //校验器
    private javax.validation.Validator validator;

    /**
     * 构造方法
     */
    public ValidationUtils() {
        // Builds the default factory once per instance; the validator it gives is reused for every
        // validateEntity call.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        validator = factory.getValidator();
    }

    /**
     * 实体校验
     *
     * @param obj 被校验的实体对象
     */
    public <T> ValidationResults validateEntity(T obj) {
        ValidationResults results = new ValidationResults();
        //验证实体参数
        Set<ConstraintViolation<T>> set = validator.validate(obj);
        if (set != null && set.size() != 0) {
            for (ConstraintViolation<T> cv : set) {
                // Joins the property path and the violation message with no separator, e.g. path
                // name and message "must not be null" give "namemust not be null"; key and tag are
                // empty strings and no validator is recorded.
                ValidationResult result = new ValidationResult(cv.getPropertyPath() + cv.getMessage(), obj, "", "", null);
                results.addResult(result);
            }
        }
        return results;
    }
}
