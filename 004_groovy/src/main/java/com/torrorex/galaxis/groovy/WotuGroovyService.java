/*
 * Resolves a slash path and a method name to a public method, fills its parameters from request
 * values and Spring beans, and invokes it with no target. In dev mode the class is a .groovy
 * script under the configured source roots; otherwise it must be a compiled class inside a scan
 * package. Around the call it pushes the method's @DS key, opens a transaction unless annotations
 * or the method name say not to, and validates @Valid object arguments. afterPropertiesSet builds
 * the engine at startup and refresh rebuilds it.
 */
package com.torrorex.galaxis.groovy;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.torrorex.galaxis.FileUtilExt;
import com.torrorex.galaxis.MapBuilder;
import com.torrorex.galaxis.WotuUtils;
import com.torrorex.galaxis.YvanUtil;
import com.torrorex.galaxis.groovy.annotation.NoTransaction;
import com.torrorex.galaxis.groovy.jdbc.TransactionService;
import com.torrorex.galaxis.mvc.Model;
import com.torrorex.galaxis.validate.ValidationResults;
import com.torrorex.galaxis.validate.ValidationUtils;

import groovy.util.GroovyScriptEngine;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

import javax.validation.Valid;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.TransactionStatus;

/**
 * 负责 groovy 核心逻辑,独立成一个类,可以方便系统系统访问groovy的方法
 */
public class WotuGroovyService implements InitializingBean, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(WotuGroovyService.class);

    /**
     * Replaced wholesale by refresh; read only in dev mode to load scripts.
     */
    public GroovyScriptEngine engine;

    public ApplicationContext applicationContext;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WotuGroovyProperties properties;

    @Autowired
    private ValidationUtils validationUtils;

    /**
     * Builds the first engine once Spring has injected the properties.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        this.refresh();
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Logs the current settings as a banner, then builds a new engine over the dev source roots;
     * the previous engine reference is dropped.
     */
    @SneakyThrows
    public void refresh() {
        //@formatter:off
        WotuUtils.printBanner(log, "GroovyEngine", MapBuilder.newLinkedHashMap()
                .put("context-path", properties.getContextPath())
                .put("scan-package", properties.getScanPackage())
                .put("dev-mode", properties.getDevMode())
                .put("dev-src-location", YvanUtil.map(properties.getDevSrcLocation(), v -> FileUtilExt.normalizePath(v)))
                .getMap());
        //@formatter:on

        engine = new GroovyScriptEngine(properties.getDevSrcLocation());
    }

    /**
     * 执行真实的脚本
     *
     * @param path       脚本如果有路径,通过 /分开,例如  a/b/c 等
     * @param methodName
     * @param argsBody   参数
     * @return
     */
    @SneakyThrows
    public Object execute(String path, String methodName, Object[] argsBody) {
        Class<?> theClass;
        // Dev mode: a path "orders/Order" loads orders/Order.groovy from the engine roots.
        if (properties.getDevMode()) {
            theClass = engine.loadScriptByName(path + ".groovy");

        } else {
            // Compiled mode: "com/x/api/Order" becomes "com.x.api.Order", allowed only when it
            // starts with a scan package plus a dot, so package "com.x.api" admits it but not
            // "com.x.apix.Order".
            String cp = path.replaceAll("/", ".");
            // only the classes of the scan packages are run
            if (properties.getScanPackage() == null || YvanUtil.find(properties.getScanPackage(), (p) -> cp.startsWith(p + ".")) == null) {
                throw new RuntimeException("非法请求路径");
            }
            theClass = Class.forName(cp);
        }
        // Takes the first public method, inherited ones included, whose name matches; with
        // overloads the pick follows reflection order, which getMethods does not fix.
        Method method = YvanUtil.find(theClass.getMethods(), (v) -> methodName.equals(v.getName()));
        if (method == null) {
            throw new RuntimeException("没有找到方法:" + methodName);
        }
        // Pushes the method's @DS key, which the finally block polls.
        this.setDataSource(path, methodName);

        TransactionStatus transactionStatus = null;
        /**
         * 有 NoTransaction 注解,或方法名以 get query select find 开头时,不开启事务
         * 例如 getGoodsDetail 等操作就不用事务,其他绝大部分的操作都需要事务
         */
        NoTransaction noTransactionAnno = method.getAnnotation(NoTransaction.class);
        // Prefixes are compared in lower case: "findUser" or "GetList" runs without a transaction,
        // "saveUser" opens one.
        if(
                noTransactionAnno == null &&
                !methodName.toLowerCase().startsWith("get") &&
                !methodName.toLowerCase().startsWith("query")&&
                !methodName.toLowerCase().startsWith("select")&&
                !methodName.toLowerCase().startsWith("find")
        ){
            transactionStatus = transactionService.begin();
            log.info("Transaction begin:[{}],[{}]", path, methodName);
        }
        try {

            Class<?>[] paramTypes = method.getParameterTypes();
            Annotation[][] annoListList = method.getParameterAnnotations();

            Object[] args = new Object[method.getParameterCount()];

            // i walks the request values and idx the parameters; @Autowired parameters take a bean
            // and consume no request slot. For m(@Autowired Dao d, Map q, String s) with args
            // [{..}, "x"], d is the bean, q gets args[0] and s gets args[1]. Fewer request values
            // than plain parameters throws on the array index and lands in the rollback below.
            for (int i = 0, idx = 0; idx < paramTypes.length; idx++) {
                final Class<?> paramType = paramTypes[idx];
                final Annotation[] annoList = annoListList[idx];
                Annotation autowiredAnno = YvanUtil.find(annoList, (anno) -> anno.annotationType() == Autowired.class);
                if (autowiredAnno != null) {
                    // With @Qualifier the bean is looked up by that name, otherwise by the
                    // parameter type.
                    Annotation qualifierAnno = YvanUtil.find(annoList, (anno) -> anno.annotationType() == Qualifier.class);
                    if (qualifierAnno != null) {
                        Qualifier qualifier = (Qualifier) qualifierAnno;
                        args[idx] = applicationContext.getBean(qualifier.value());
                    } else {
                        args[idx] = applicationContext.getBean(paramType);
                    }
                } else {
                    if (argsBody[i] instanceof Map) {
                        // JSON objects are converted into the parameter type by serializing and
                        // parsing again.
                        args[idx] = YvanUtil.jsonToObj(YvanUtil.toJson(argsBody[i]), paramType);
                        // 只有是json 对象才自动验证,如果是 autoware注入的话, 例如 validationUtils 还是要手动验证
                        Annotation validAnno = YvanUtil.find(annoList, (anno) -> anno.annotationType() == Valid.class);
                        // Validation runs only for such converted objects; a failure rolls back,
                        // returns a fail model carrying the first message and all results, and
                        // still passes through the finally block.
                        if (validAnno != null) {
                            ValidationResults validateResult = validationUtils.validateEntity(args[idx]);
                            if (validateResult.size() > 0) {
                                // the transaction begun above ends here too
                                if (transactionStatus != null) {
                                    transactionService.rollback(transactionStatus);
                                }
                                return Model.newFail(validateResult.getValidationResults().get(0).getMessage(), validateResult);
                            }
                        }
                    } else {
                        // Other values such as strings, numbers or lists pass through unchanged,
                        // so their type must already fit or invoke throws
                        // IllegalArgumentException.
                        args[idx] = argsBody[i];
                    }
                    i++;

                }

            }
            // A null target means only static methods can run; exceptions thrown by the script
            // arrive wrapped in InvocationTargetException, which the servlet unwraps.
            Object ret = method.invoke(null, args);
            if (transactionStatus != null) {
                transactionService.commit(transactionStatus);
                log.info("Transaction commit:[{}],[{}]", path, methodName);
            }
            return ret;
        } catch (Exception e) {
            if (transactionStatus != null) {
                transactionService.rollback(transactionStatus);
                log.info("Transaction rollback:[{}],[{}]", path, methodName);

            }
            // Rethrown after rollback; SneakyThrows lets checked exceptions leave without a throws
            // clause.
            throw e;
        } finally {
            // the pooled thread leaves with the data source it came with
            if (method.getAnnotation(DS.class) != null) {
                DynamicDataSourceContextHolder.poll();
            }
        }
    }

    /**
     * 给执行方法设置上dataSource,以进行对应的数据库切换,如果没有设置,
     * 请在调用 service 应用切换好 数据源key
     * 此方法也可以作为公共方法可以其他地方调用,调用前不用关心数据源key是否已经注入,此处会自动注入
     */
    @SneakyThrows
    public void setDataSource(String path, String methodName) {
        // Repeats execute's class and method resolution, so bad paths throw the same errors; each
        // call that finds @DS pushes one key, which the caller must later poll.
        Class<?> theClass;
        if (properties.getDevMode()) {
            theClass = engine.loadScriptByName(path + ".groovy");

        } else {
            String cp = path.replaceAll("/", ".");
            // only the classes of the scan packages are run
            if (properties.getScanPackage() == null || YvanUtil.find(properties.getScanPackage(), (p) -> cp.startsWith(p + ".")) == null) {
                throw new RuntimeException("非法请求路径");
            }
            theClass = Class.forName(cp);
        }
        Method method = YvanUtil.find(theClass.getMethods(), (v) -> methodName.equals(v.getName()));
        if (method == null) {
            throw new RuntimeException("没有找到方法:" + methodName);
        }
        DS dsAnno = method.getAnnotation(DS.class);
        if (dsAnno != null) {
            // Keys are stacked, so polling a nested key brings back the outer one.
            DynamicDataSourceContextHolder.push(dsAnno.value());
            log.info("Set DataSource:[{}],[{}],[{}]", path, methodName, dsAnno.value());
        }
    }


}
