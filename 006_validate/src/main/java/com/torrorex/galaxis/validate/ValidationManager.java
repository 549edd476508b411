package com.torrorex.galaxis.validate;

/**
 * 校验管理器
 */
public interface ValidationManager {

    /**
     * 校验方法
     *
     * @param checkBill 检验对象
     * @return 返回执行结果
     */
    <T> ValidationResults Execute(T checkBill);

}
