/*
 * Walks a Xerox usage counter table on one device and turns each entry into a counter that holds
 * its full OID and numeric value.
 */
package ru.gartabex.ep.snmp.srv;

import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Component;

import ru.gartabex.ep.dto.*;
import ru.gartabex.ep.dto.printer.SnmpCredentialDto;

@Component
public class XeroxCounterLoader {

    private static final String XEROX_USAGE_COUNTERS = "1.3.6.1.4.1.253.8.53.13.2.1.6.1.20";
    public List<DeviceAdditionalCounter> getXeroxCounters(Device device, SnmpCredentialDto credential) throws IOException {
        return SnmpClient.walk(device.getIp(), credential, XEROX_USAGE_COUNTERS).entrySet().stream().map(value -> {
            DeviceAdditionalCounter counter = new DeviceAdditionalCounter();
            // Re-appends the walk key, so .1 gives ...1.20.1; deviceId and counterId stay unset.
            counter.setOid(XEROX_USAGE_COUNTERS + value.getKey());
            counter.setLastCounterValue(value.getValue().toLong());
            return counter;
        }).toList();
    }
}
