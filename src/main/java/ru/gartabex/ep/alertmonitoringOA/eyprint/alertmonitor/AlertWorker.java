/*
 * Polls the alert description column of every monitored device over SNMP and replaces each
 * device's stored alerts with whatever came back.
 */
package ru.gartabex.ep.alertmonitoringOA.eyprint.alertmonitor;

import org.springframework.stereotype.Component;

import ru.gartabex.ep.dao.PrinterDao;
import ru.gartabex.ep.snmp.srv.SnmpClient;

@Component
public class AlertWorker {

    private static final String PRT_ALERT_DESCRIPTION = "1.3.6.1.2.1.43.18.1.1.8";
    private final PrinterDao printerDao;
    private final SnmpClient snmpClient;

    public AlertWorker(PrinterDao printerDao, SnmpClient snmpClient) {
        this.printerDao = printerDao;
        this.snmpClient = snmpClient;
    }

    public void start() {
        // The walk's row-index keys are dropped; only the description values are saved.
        snmpClient.walkMonitoredDevices(printerDao.getDevList(), PRT_ALERT_DESCRIPTION, (device, alerts) -> printerDao.saveAlerts(device.getId(), alerts.values()));
    }
}
