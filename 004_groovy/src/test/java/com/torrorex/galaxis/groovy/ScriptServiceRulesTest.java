/*
 * Checks that WotuGroovyService.execute runs a class method named by a slash path only when the
 * class's package is one of the scan packages. With java.lang listed, System.getProperty runs and
 * returns the real value. With another package listed, or with the list null, execute throws the
 * same rejection message.
 */
package com.torrorex.galaxis.groovy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ScriptServiceRulesTest {

    @Test
    void outsideDevModeOnlyClassesOfTheScanPackagesRun() {
        WotuGroovyProperties properties = new WotuGroovyProperties();
        WotuGroovyService service = new WotuGroovyService();
        // The service is built without Spring, so its properties are set by reflection.
        ReflectionTestUtils.setField(service, "properties", properties);
        Object[] args = {"java.version"};

        properties.setScanPackage(new String[]{"java.lang"});
        assertThat(service.execute("java/lang/System", "getProperty", args)).isEqualTo(System.getProperty("java.version"));
        properties.setScanPackage(new String[]{"com.torrorex.api"});
        assertThatThrownBy(() -> service.execute("java/lang/System", "getProperty", args)).hasMessage("非法请求路径");
        properties.setScanPackage(null);
        assertThatThrownBy(() -> service.execute("java/lang/System", "getProperty", args)).hasMessage("非法请求路径");
    }
}
