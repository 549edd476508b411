package com.torrorex.galaxis.validate;

/**
 * 校验器
 */
public abstract class AbstractValidator<T> implements Validator<T> {

    /**
     * 校验方法
     *
     * @param checkBill         校验对象
     * @param contextParameters 校验过程中的缓存数据
     * @param results           校验结果处理
     */
    public abstract void DoValidate(T checkBill, String contextParameters, ValidationResults results);

    /**
     * 统一校验调用
     *
     * @param checkBill         校验对象
     * @param contextParameters 校验过程中的缓存数据
     * @param results           校验结果处理
     */
    @Override
    public void Validate(T checkBill, String contextParameters, ValidationResults results) {
        // Validate only forwards to DoValidate, so subclasses put their checks there; the second
        // argument reaches them unchanged.
        DoValidate(checkBill, contextParameters, results);
    }
}
