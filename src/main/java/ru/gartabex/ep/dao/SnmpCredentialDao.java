/*
 * Looks up a device's SNMP community, port and version, and falls back to a shared default when
 * the device has no row.
 */
package ru.gartabex.ep.dao;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.*;
import org.springframework.stereotype.Repository;

import ru.gartabex.ep.dto.printer.SnmpCredentialDto;

@Repository
public class SnmpCredentialDao {

    /**
     * Any version other than v1 yields SNMPv2c.
     */
    public static final SnmpCredentialDto DEFAULT = SnmpCredentialDto.builder().community("public").port(161).version("v2").build();
    private final JdbcTemplate jdbcTemplate;

    public SnmpCredentialDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public SnmpCredentialDto getSnmpCredential(Long deviceId) {
        // Throws EmptyResultDataAccessException when there is no row; more than one row raises a
        // different exception that the fallback does not catch.
        return jdbcTemplate.queryForObject("select * from snmp_credential where device_id = ?", new DataClassRowMapper<>(SnmpCredentialDto.class), deviceId);
    }

    public SnmpCredentialDto getSnmpCredentialOrDefault(Long deviceId) {
        try {
            return getSnmpCredential(deviceId);
        } catch (EmptyResultDataAccessException e) {
            return DEFAULT;
        }
    }
}
