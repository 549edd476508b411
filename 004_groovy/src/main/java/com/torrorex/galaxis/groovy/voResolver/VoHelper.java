/*
 * Spring service that maps entity fields to column values for one table, using field annotations.
 * It also converts JSON into a model class and then runs the injected validator on that model.
 */
package com.torrorex.galaxis.groovy.voResolver;

import com.google.common.collect.Maps;
import com.torrorex.galaxis.JsonWapper;
import com.torrorex.galaxis.ReflectUtil;
import com.torrorex.galaxis.groovy.annotation.VoField;
import com.torrorex.galaxis.groovy.annotation.VoTable;
import com.torrorex.galaxis.validate.ValidationResults;
import com.torrorex.galaxis.validate.ValidationUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VoHelper {

    @Autowired
    private ValidationUtils validationUtils;

    /**
     * 根据给定的表名，获取对应的字段值
     */
    public  <T> Map<String, Object> groupByTable(T entity, String tableName){
        // Only fields declared on the runtime class itself are scanned; inherited fields are not
        // included.
        Field[] fields = entity.getClass().getDeclaredFields();

        // 定义返回对象
        Map<String, Object> ret = Maps.newLinkedHashMap();

        // 检查注解是否存在
        for(Field f : fields){
            VoTable tableAttr = f.getAnnotation(VoTable.class);
            VoField fieldAttr = f.getAnnotation(VoField.class);

            // A field is taken only when it carries both annotations.
            if(tableAttr == null || fieldAttr == null){
                continue;
            }

            // Table names are compared without regard to case, so "User" matches "user".
            if(tableName.equalsIgnoreCase(tableAttr.value())){
                // 放入字段值
                ret.putIfAbsent(fieldAttr.value(), ReflectUtil.getValue(entity, f.getName()));
            }
        }
        return ret;
    }


    /**
     * 将json转换成Model，进行校验
     */
    public <T> ValidationResults fillValidate(JsonWapper json, Class<T> clazz)  {
        T model = json.asObject(clazz);
        // 校验字段是否合法
        return validationUtils.validateEntity(model);
    }

}
