/*
 * Meta-annotated with Controller and ResponseBody, so a type that carries it is picked up as a
 * Spring MVC controller whose handler return values are written to the response body.
 */
package com.torrorex.galaxis.groovy.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 作为一个 Controller
 */
@Target({ElementType.TYPE})

@Retention(RetentionPolicy.RUNTIME)

@Documented
@Controller
@ResponseBody
public @interface GroovyController {

    @AliasFor(annotation = Controller.class)
    String value() default "";
}
