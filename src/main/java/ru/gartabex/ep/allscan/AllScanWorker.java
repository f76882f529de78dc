/*
 * Finds printers by probing each unstored address in the configured ranges, and adds those that
 * answer both SNMP queries.
 */
package ru.gartabex.ep.allscan;

import java.util.*;

import org.slf4j.*;
import org.snmp4j.smi.*;
import org.springframework.stereotype.Component;

import ru.gartabex.ep.dao.PrinterDao;
import ru.gartabex.ep.dto.Device;
import ru.gartabex.ep.snmp.srv.SnmpClient;
import ru.linologi.core.scp.srv.ParamLoadSrv;

@Component
public class AllScanWorker {

    private static final Logger log = LoggerFactory.getLogger(AllScanWorker.class);
    private final PrinterDao printerDao;
    private final ParamLoadSrv paramLoadSrv;

    public AllScanWorker(PrinterDao printerDao, ParamLoadSrv paramLoadSrv) {
        this.printerDao = printerDao;
        this.paramLoadSrv = paramLoadSrv;
    }

    public void start() {
        // Seeded with the stored addresses, so stored printers are skipped and each address is
        // probed once per run.
        Set<String> known = new HashSet<>(printerDao.getDevList().stream().map(Device::getIp).toList());
        for (String range : paramLoadSrv.getArray("eyeprint.net_scaner.range")) {
            String[] parts = range.split("[.-]");
            for (int i = Integer.parseInt(parts[3]); i <= Integer.parseInt(parts[parts.length - 1]); i++) {
                String ip = String.join(".", parts[0], parts[1], parts[2], "" + i);
                if (known.add(ip)) {
                    scan(ip);
                }
            }
        }
    }

    private void scan(String ip) {
        try {
            List<Variable> values = SnmpClient.get(ip, "1.3.6.1.2.1.43.5.1.1.16.1", "1.3.6.1.2.1.1.2.0");
            // Fewer than two values means there was no answer or an object was unsupported, so the
            // address is not added.
            if (values.size() == 2) {
                // For a sysObjectID under 1.3.6.1.4.1, index 6 is the vendor's enterprise number,
                // which is 253 in the test.
                printerDao.addDevice(values.get(0).toString(), ip, ((OID) values.get(1)).get(6));
                log.info("Найден принтер {}", ip);
            }
        } catch (Exception e) {
            log.warn("Ошибка опроса адреса {}", ip, e);
        }
    }
}
