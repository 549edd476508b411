/*
 * Checks the property switches of two auto-configurations on a web context runner: the echo filter
 * bean exists by default and is gone with wotu.echo.enable=false, and a ScriptCompiler bean
 * appears only when wotu.compile.auto=true and wotu.compile.client are both set.
 */
package com.torrorex.galaxis;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.galaxis.echo.EchoRequestAutoConfiguration;
import com.torrorex.galaxis.script.ScriptCompileAutoConfiguration;
import com.torrorex.galaxis.script.ScriptCompiler;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;

class WebSwitchesTest {

    @Test
    void echoFilterIsOnUnlessDisabled() {
        WebApplicationContextRunner runner = new WebApplicationContextRunner().withUserConfiguration(EchoRequestAutoConfiguration.class);
        runner.run(context -> assertThat(context).hasBean("echoFilter"));
        runner.withPropertyValues("wotu.echo.enable=false").run(context -> assertThat(context).doesNotHaveBean("echoFilter"));
    }

    @Test
    void compileClientNeedsAutoAndAClientPath() {
        WebApplicationContextRunner runner = new WebApplicationContextRunner().withUserConfiguration(ScriptCompileAutoConfiguration.class);
        runner.withPropertyValues("wotu.compile.client=./c").run(context -> assertThat(context).doesNotHaveBean(ScriptCompiler.class));
        // With auto on but no client path, no ScriptCompiler exists; getIfAvailable turns that
        // absence into null, where getBean would throw.
        runner.withPropertyValues("wotu.compile.auto=true")
                .run(context -> assertThat(context.getBeanProvider(ScriptCompiler.class).getIfAvailable()).isNull());
        // The client path reaches the bean unchanged.
        runner.withPropertyValues("wotu.compile.auto=true", "wotu.compile.client=./c")
                .run(context -> assertThat(context.getBean(ScriptCompiler.class).getClient()).isEqualTo("./c"));
    }
}
