/*
 * Polls the printer supplies table on monitored devices, turns each supply's remaining amount into
 * a percentage of capacity and stores it, and mails critical lines to configured addresses.
 */
package ru.gartabex.ep.suppliesmonitoringOA;

import java.util.*;

import org.springframework.stereotype.Component;

import ru.gartabex.ep.dao.PrinterDao;
import ru.gartabex.ep.service.CommonEmailServiceImpl;
import ru.gartabex.ep.snmp.srv.SnmpClient;
import ru.linologi.core.scp.srv.ParamLoadSrv;

@Component
public class SuppliesWorker {

    private static final String PRT_MARKER_SUPPLIES = "1.3.6.1.2.1.43.11.1.1";
    private final PrinterDao printerDao;
    private final SnmpClient snmpClient;
    private final ParamLoadSrv paramLoadSrv;
    private final CommonEmailServiceImpl commonEmailService;

    public SuppliesWorker(PrinterDao printerDao, SnmpClient snmpClient, ParamLoadSrv paramLoadSrv, CommonEmailServiceImpl commonEmailService) {
        this.printerDao = printerDao;
        this.snmpClient = snmpClient;
        this.paramLoadSrv = paramLoadSrv;
        this.commonEmailService = commonEmailService;
    }

    public void start() {
        // .6 описание, .8 емкость, .9 остаток
        snmpClient.walkMonitoredDevices(printerDao.getDevList(), PRT_MARKER_SUPPLIES, (device, table) -> {
            Map<String, Integer> levels = new LinkedHashMap<>();
            table.forEach((column, value) -> {
                // The index suffix of a .6 key (.6.1.1 gives .1.1) locates its .8 and .9 cells; a
                // missing cell throws, so that device's supplies are not saved.
                if (column.startsWith(".6.") && table.get(".8" + column.substring(2)).toInt() > 0 && table.get(".9" + column.substring(2)).toInt() >= 0) {
                    // Integer percent, so 3 of 4 gives 75; positive capacity rules out division by
                    // zero, and a repeated description keeps the last value.
                    levels.put(value.toString(), table.get(".9" + column.substring(2)).toInt() * 100 / table.get(".8" + column.substring(2)).toInt());
                }
            });
            printerDao.saveSupplies(device.getId(), levels);
        });
    }

    public void startEmailInfo() {
        // The threshold defaults to 10 and is inclusive; no mail goes out when nothing is at or
        // below it.
        List<String> critical = printerDao.getCriticalSupplyLines(paramLoadSrv.getIntParam("eyeprint.supplies.critical", 10));
        if (!critical.isEmpty()) {
            paramLoadSrv.getArray("eyeprint.supplies.email").forEach(to ->
                    commonEmailService.sendSimpleMessage(to, "EyePrint: critical supplies", String.join("\n", critical)));
        }
    }
}
