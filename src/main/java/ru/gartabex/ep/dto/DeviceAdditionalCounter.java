/*
 * Stored counter row: a full OID plus its latest read value.
 */
package ru.gartabex.ep.dto;

import lombok.Data;

@Data
public class DeviceAdditionalCounter {
    private Long counterId;
    private Long deviceId;
    private String oid;
    private Long lastCounterValue;
}
