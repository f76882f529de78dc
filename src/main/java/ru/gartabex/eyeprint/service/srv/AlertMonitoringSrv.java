/*
 * Runs the monitoring jobs on separate schedules: license check, alerts, supplies, network scan,
 * critical-supplies mail and the general mail run. The alert, supplies and scan jobs share one
 * pattern: a frequent tick, a nextRun gate, a call to the worker with its exception logged, then a
 * new nextRun read from a timeout parameter that defaults to 60 seconds. The two mail jobs use
 * cron expressions from properties and @Async, so they run on the async executor.
 */
package ru.gartabex.eyeprint.service.srv;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.gartabex.ep.alertmonitoringOA.eyprint.alertmonitor.AlertWorker;
import ru.gartabex.ep.allscan.AllScanWorker;
import ru.gartabex.ep.license.LicenseObj;
import ru.gartabex.ep.service.CommonEmailServiceImpl;
import ru.gartabex.ep.suppliesmonitoringOA.SuppliesWorker;
import ru.linologi.core.scp.srv.ParamLoadSrv;

@Component
public class AlertMonitoringSrv {

    /**
     * Each gate starts at construction time, so the first tick of each job runs its worker at
     * once.
     */
    private LocalDateTime nextRunScaner = LocalDateTime.now();
    private LocalDateTime nextRunSuppliesWorker = LocalDateTime.now();
    private LocalDateTime nextRunAlertWorker = LocalDateTime.now();
    private final ParamLoadSrv paramLoadSrv;
    private final AlertWorker alertWorker;
    private final SuppliesWorker suppliesWorker;
    private final AllScanWorker allScanWorker;
    private final CommonEmailServiceImpl commonEmailService;
    private final LicenseObj licenseObj;
    private static final Logger log = LoggerFactory.getLogger(AlertMonitoringSrv.class);

    public AlertMonitoringSrv(ParamLoadSrv paramLoadSrv, AlertWorker alertWorker, SuppliesWorker suppliesWorker, AllScanWorker allScanWorker, CommonEmailServiceImpl commonEmailService, LicenseObj licenseObj) {
        this.paramLoadSrv = paramLoadSrv;
        this.alertWorker = alertWorker;
        this.suppliesWorker = suppliesWorker;
        this.allScanWorker = allScanWorker;
        this.commonEmailService = commonEmailService;
        this.licenseObj = licenseObj;
    }

    //Проверка лицензии
    @Scheduled(cron = "${eyeprint.service.check.license}")
    public void checkLicense() {
        // Only logs whether the expiration date is still in the future; nothing else here reads
        // the result.
        if (licenseObj.getExpirationDate().isAfter(LocalDateTime.now())) {
            log.info("Лицензия действительна");
        } else {
            log.info("Лицензия истекла");
        }
    }

    //Демон Алертов
    @Scheduled(fixedRateString = "${eyeprint.service.alert.fixedRate}")
    public void startDemonA() {
        if (nextRunAlertWorker.isAfter(LocalDateTime.now())) {
            return;
        }
        log.info("Start alert monitoring");
        try {
            alertWorker.start();
        } catch (Exception e) {
            log.warn("Ошибка работы сервиса сбора информации о предупреждениях", e);
        }
        // The timeout is read on every run, so changing the parameter affects the next interval
        // without a restart. For example, a run ending at 12:00:00 with a value of 120 sets the
        // next run to 12:02:00.
        int rate = paramLoadSrv.getIntParam("eyeprint.alert.timeout", 60);
        // Set even when the worker threw, so a failing worker is retried only after the full
        // timeout and not on every tick.
        nextRunAlertWorker = LocalDateTime.now().plusSeconds(rate);
        log.info("Следующий запуск сбора информации о предупреждениях {}", nextRunAlertWorker);
    }

    //Снабжение
    @Scheduled(fixedRate = 1000)
    public void startDemonS() {
        if (nextRunSuppliesWorker.isAfter(LocalDateTime.now())) {
            return;
        }
        log.info("Start supplies monitoring");
        try {
            suppliesWorker.start();
        } catch (Exception e) {
            log.warn("Ошибка сбора данных о расходных материалах", e);
        }
        int rate = paramLoadSrv.getIntParam("eyeprint.supplies.timeout", 60);
        nextRunSuppliesWorker = LocalDateTime.now().plusSeconds(rate);
        log.info("Следующий запуск сбора дополнительных счетчиков {}", nextRunSuppliesWorker);
    }

    //Проверка критических расходников
    @Scheduled(cron = "${eyeprint.service.critmail}")
    @Async
    public void startDemonMail() {
        log.info("Send critical supplies");
        // No try/catch here. An exception from startEmailInfo ends this @Async invocation, and the
        // next cron firing runs it again.
        suppliesWorker.startEmailInfo();
    }

    @Scheduled(fixedRate = 1000)
    public void startDemonN() {
        if (nextRunScaner.isAfter(LocalDateTime.now())) {
            return;
        }
        log.info("Start all_scan monitoring");
        try {
            allScanWorker.start();
        } catch (Exception e) {
            log.warn("Ошибка работы сканирования сети", e);
        }
        // Uses its own parameter, eyeprint.net_scaner.timeout, so the scan interval is independent
        // of the alert and supplies intervals.
        int rate = paramLoadSrv.getIntParam("eyeprint.net_scaner.timeout", 60);
        nextRunScaner = LocalDateTime.now().plusSeconds(rate);
        log.info("Следующий запуск сканирования сети {}", nextRunScaner);
    }

    @Scheduled(cron = "${eyeprint.service.mail}")
    @Async
    public void startDemonM() {
        log.info("Start email sending");
        List<String> list = paramLoadSrv.getArray("");
        // Sends one message per returned string. An empty list sends nothing, and an exception
        // stops the remaining sends for this run.
        list.forEach(commonEmailService::sendSimpleMessageForSchemasInfo);
    }
}
