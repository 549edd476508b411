/*
 * A configuration class that declares no beans or settings.
 */
package com.torrorex.galaxis.error;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ErrorAutoConfiguration {
}
