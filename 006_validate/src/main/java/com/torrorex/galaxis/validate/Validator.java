package com.torrorex.galaxis.validate;

import java.util.Map;

/**
 * 校验器
 */
public interface Validator<T> {

    String getTag();

    /**
     * 统一校验调用
     *
     * @param checkBill 校验对象
     * @param key       校验过程中的缓存数据键值
     * @param results   校验结果处理
     */
    void Validate(T checkBill, String key, ValidationResults results);


    /**
     * 初始化数据
     *
     * @param checkBill 校验对象
     */
    Map<String, Runnable> Init(T checkBill);

}
