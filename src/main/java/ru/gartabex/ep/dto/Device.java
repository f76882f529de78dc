/*
 * Device table row; state zero excludes it from SNMP polling.
 */
package ru.gartabex.ep.dto;

import lombok.Data;

@Data
public class Device {
    private Long id;
    private String name;
    private String ip;
    private int state;
    private int vendor;
}
