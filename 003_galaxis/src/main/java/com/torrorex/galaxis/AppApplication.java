/*
 * Starts a Spring Boot application, scanning from this package, with the startup banner turned
 * off.
 */
package com.torrorex.galaxis;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AppApplication {

    public static void main(String[] args) {

        SpringApplication springApplication=new SpringApplication(AppApplication.class);
        // Must precede run, which builds the context and would print the banner otherwise.
        springApplication.setBannerMode(Banner.Mode.OFF);
        springApplication.run(args);

    }

}
