/*
 * Runs one validation pass over an object: loads validators from the injected ValidatorManager,
 * gathers each validator's named init actions, runs each distinct action once, then calls each
 * validator's Validate in list order into one shared ValidationResults. All init actions run
 * before the first Validate call. A failing action or validator is caught, logged and recorded as
 * an Error result carrying the checked object, so the remaining steps still run.
 */
package com.torrorex.galaxis.validate.impl;

import com.google.common.collect.Maps;
import com.torrorex.galaxis.validate.ValidateResultType;
import com.torrorex.galaxis.validate.ValidationManager;
import com.torrorex.galaxis.validate.ValidationResult;
import com.torrorex.galaxis.validate.ValidationResults;
import com.torrorex.galaxis.validate.Validator;
import com.torrorex.galaxis.validate.ValidatorManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 校验管理
 */
@Component
public class ValidationManagerImpl implements ValidationManager {

    private static final Logger log = LoggerFactory.getLogger(ValidationManagerImpl.class);

    @Autowired(required = false)
    private ValidatorManager validatorManager;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 处理过程
     *
     * @param checkBill 待校验对象
     * @return 返回执行结果
     */
    @Override
    public <T> ValidationResults Execute(T checkBill) {
        ValidationResults results = new ValidationResults();
        Map<String, Runnable> initActions = Maps.newLinkedHashMap();
        List<Validator<T>> validators = validatorManager.LoadAllValidators();
        Map<String, Runnable> actionResult = Maps.newLinkedHashMap();
        for (Validator<T> validator : validators) {
            Map<String, Runnable> actions = validator.Init(checkBill);
            for (Map.Entry<String, Runnable> action : actions.entrySet()) {
                // putIfAbsent removes duplicate actions by name: if the first validator returns
                // keys a, b and the second returns b, c, then a, the first validator's b, and c
                // run.
                actionResult.putIfAbsent(action.getKey(), action.getValue());
            }
        }
        // LinkedHashMap keeps insertion order, so actions run in the order their keys were first
        // seen.
        initActions.putAll(actionResult);
        //进行初始化
        for (Map.Entry<String, Runnable> item : initActions.entrySet()) {
            try {
                item.getValue().run();
            } catch (Exception ex) {
                // Only Exception is caught, so an Error thrown by an action leaves Execute; the
                // message starts with the entry's toString, then its key and the exception
                // message, and the result has a null key and no validator.
                results.addResult(new ValidationResult(String.format("%s 初始化数据异常 PROPERTY OR METHOD:%s;异常信息:%s",
                        item, item.getKey(), ex.getMessage()), checkBill, null, ValidateResultType.Error, null));
                log.error(" 初始化数据异常 PROPERTY OR METHOD:{};异常信息:{}", item.getKey(), ex.getMessage());
            }
        }
        //进行校验
        for (Validator<T> validator : validators) {
            try {
                // Each validator gets null as the key argument and writes its findings straight
                // into the shared results.
                validator.Validate(checkBill, null, results);
            } catch (Exception ex) {
                // Unlike an init failure, this result records the failing validator, and its class
                // name goes into the message.
                results.addResult(new ValidationResult(String.format("校验执行异常:%s;异常信息:%s",
                        validator.getClass().getName(), ex.getMessage()), checkBill, null, ValidateResultType.Error,
                        validator));
                log.error("校验执行异常:{};异常信息:{}", validator.getClass().getName(), ex.getMessage());
            }
        }
        // Init failures come first, followed by each validator's findings or failure in validator
        // order.
        return results;
    }
}
