/*
 * Immutable SNMP community, port and version for one device.
 */
package ru.gartabex.ep.dto.printer;

import lombok.*;

@Value
@Builder
public class SnmpCredentialDto {
    String community;
    int port;
    String version;
}
