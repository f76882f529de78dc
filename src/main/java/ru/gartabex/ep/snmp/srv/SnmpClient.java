/*
 * Reads printer data over SNMP: subtree walks with per-device credentials for monitored devices,
 * and single GETs with default credentials for discovery. Each call opens and closes its own UDP
 * session.
 */
package ru.gartabex.ep.snmp.srv;

import java.io.IOException;
import java.util.*;
import java.util.function.BiConsumer;

import org.slf4j.*;
import org.snmp4j.*;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.*;
import org.springframework.stereotype.Component;

import ru.gartabex.ep.dao.SnmpCredentialDao;
import ru.gartabex.ep.dto.Device;
import ru.gartabex.ep.dto.printer.SnmpCredentialDto;

@Component
public class SnmpClient {

    private static final Logger log = LoggerFactory.getLogger(SnmpClient.class);
    private final SnmpCredentialDao snmpCredentialDao;

    public SnmpClient(SnmpCredentialDao snmpCredentialDao) {
        this.snmpCredentialDao = snmpCredentialDao;
    }

    public void walkMonitoredDevices(List<Device> devices, String oid, BiConsumer<Device, Map<String, Variable>> handler) {
        // Only devices with nonzero state are polled; a failure on one device is logged and the
        // loop moves on, so one dead printer does not stop the rest.
        for (Device device : devices.stream().filter(device -> device.getState() != 0).toList()) {
            try {
                handler.accept(device, walk(device.getIp(), snmpCredentialDao.getSnmpCredentialOrDefault(device.getId()), oid));
            } catch (Exception e) {
                log.warn("Ошибка опроса принтера {}", device.getId(), e);
            }
        }
    }

    public static Map<String, Variable> walk(String ip, SnmpCredentialDto credential, String oid) throws IOException {
        Map<String, Variable> values = new LinkedHashMap<>();
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            for (TreeEvent event : new TreeUtils(snmp, new DefaultPDUFactory()).getSubtree(target(ip, credential), new OID(oid))) {
                if (event.isError()) {
                    // An error event discards the values already gathered for this device.
                    throw new IOException(event.getErrorMessage());
                }
                for (VariableBinding vb : event.getVariableBindings()) {
                    // Keys are the OID suffix below the base: base 1.3.6.1.2.1.43.11.1.1 and
                    // result ...43.11.1.1.6.1.1 give .6.1.1; the LinkedHashMap keeps walk order.
                    values.put(vb.getOid().toDottedString().substring(oid.length()), vb.getVariable());
                }
            }
        }
        return values;
    }

    public static List<Variable> get(String ip, String... oids) throws IOException {
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            PDU pdu = new PDU(PDU.GET, Arrays.stream(oids).map(oid -> new VariableBinding(new OID(oid))).toList());
            PDU response = snmp.get(pdu, target(ip, SnmpCredentialDao.DEFAULT)).getResponse();
            // A timeout leaves the response null and yields an empty list; exception bindings are
            // dropped, so the list can be shorter than oids and callers must check its size.
            return response == null ? List.of() : response.getVariableBindings().stream()
                    .filter(vb -> !vb.isException()).map(VariableBinding::getVariable).toList();
        }
    }

    private static CommunityTarget<Address> target(String ip, SnmpCredentialDto credential) {
        CommunityTarget<Address> target = new CommunityTarget<>(new UdpAddress(ip + "/" + credential.getPort()), new OctetString(credential.getCommunity()));
        // Only the exact string v1 selects SNMPv1; anything else, null included, selects v2c.
        target.setVersion("v1".equals(credential.getVersion()) ? SnmpConstants.version1 : SnmpConstants.version2c);
        return target;
    }
}
