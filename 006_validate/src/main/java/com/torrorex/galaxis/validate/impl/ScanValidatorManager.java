/*
 * Finds the Spring beans implementing Validator that belong to the entity type of the concrete
 * subclass, and caches that list per type in a static map shared by every subclass. The first call
 * for a type scans the application context; later calls return the cached list.
 */
package com.torrorex.galaxis.validate.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrorex.galaxis.GenericsUtils;
import com.torrorex.galaxis.validate.Validator;
import com.torrorex.galaxis.validate.ValidatorManager;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;

/**
 * 扫描验证管理器
 */
@Component
public abstract class ScanValidatorManager<T> implements ValidatorManager<T> {

    //已加载过的校验器
    protected static Map<Type, List<Validator>> validators = Collections.synchronizedMap(Maps.newLinkedHashMap());

    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * 加载当前范围内全部的校验器
     *
     * @return 返回执行结果
     */
    @Override
    public List<Validator> LoadAllValidators() {
        List<Validator> result = Lists.newArrayList();
        // The cache key is whatever GenericsUtils.getSuperClassGenricType returns for this class;
        // the same call on each bean's class must give an equal value for that bean to be picked.
        Class entityType = GenericsUtils.getSuperClassGenricType(this.getClass());
        //如果已加载过则直接返回
        if (validators.containsKey(entityType)) {
            // A cache hit returns the stored list instance itself, not a copy.
            return validators.get(entityType);
        }
        //扫描校验器
        ParameterizedTypeReference ptrf = new ParameterizedTypeReference<Validator>() {

        };
        // The anonymous ParameterizedTypeReference captures Validator as a type, so ResolvableType
        // lets the context list every bean name assignable to it.
        ResolvableType t = ResolvableType.forType(ptrf);
        String[] beanNames = applicationContext.getBeanNamesForType(t);
        for (String name : beanNames) {
            Validator bean = (Validator) applicationContext.getBean(name);
            Class validatorEntityType = GenericsUtils.getSuperClassGenricType(bean.getClass());
            // Class equality is exact, so a validator bound to a subclass or superclass of the
            // entity type is not picked.
            if (validatorEntityType.equals(entityType)) {
                result.add(bean);
            }
        }
        // putIfAbsent keeps the first list stored when two threads scan the same type at once, but
        // this call still returns the list it just built.
        validators.putIfAbsent(entityType, result);
        return result;
    }
}
