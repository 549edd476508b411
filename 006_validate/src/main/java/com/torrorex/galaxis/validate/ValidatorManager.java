package com.torrorex.galaxis.validate;

import java.util.List;

/**
 * 校验管理器
 */
public interface ValidatorManager<T> {

    /**
     * 加载当前范围内全部的校验器
     *
     * @return 全部校验器
     */
    List<Validator> LoadAllValidators();

}
