/*
 * Starts a Spring Boot application with no web server that scans both listed package trees and
 * turns on scheduling and async execution, so the @Scheduled and @Async beans in those packages do
 * the actual work. As a CommandLineRunner, the class logs every startup argument once the context
 * is ready.
 */
package ru.gartabex.eyeprint.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@EnableAsync
@SpringBootApplication(scanBasePackages = {"ru.gartabex", "ru.linologi.core.scp"})
public class EyePrintStarter implements CommandLineRunner {
    private static Logger log = LoggerFactory.getLogger(EyePrintStarter.class);

    /**
     * @param args - параметры запуска приложения
     */
    public static void main(String[] args) {
        //Main demon
        SpringApplication application = new SpringApplication(EyePrintStarter.class);
        // NONE keeps Spring Boot from starting an embedded web server, so the process exists only
        // to run the scheduled beans.
        application.setWebApplicationType(WebApplicationType.NONE);
        application.run(args);
        // SpringApplication.run calls the runners, including run below, before it returns, so this
        // line is logged after the arguments.
        log.info("STARTING THE APPLICATION");
    }

    @Override
    public void run(String... args) {
        log.info("EXECUTING : command line runner");

        // Logs each argument with its index; for example, launching with --a=1 logs "args[0]:
        // --a=1".
        for (int i = 0; i < args.length; i++) {
            log.info("args[{}]: {}", i, args[i]);
        }
    }
}
