/*
 * SQL over the device, alert and supply tables: device listing and insertion, replace-all writes
 * of alerts and supplies per device, and formatted supply lines for mails.
 */
package ru.gartabex.ep.dao;

import java.util.*;

import org.springframework.jdbc.core.*;
import org.springframework.stereotype.Repository;

import ru.gartabex.ep.dto.Device;

@Repository
public class PrinterDao {

    /**
     * Builds 'name (ip): supply level%'; for a device with no supply the join gives nulls, the
     * concatenation turns null and coalesce prints '-'.
     */
    private static final String SUPPLY_LINES = "select d.name || ' (' || d.ip || '): ' || coalesce(s.name || ' ' || s.level || '%', '-') "
            + "from device d left join device_supply s on s.device_id = d.id ";
    private final JdbcTemplate jdbcTemplate;

    public PrinterDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<Device> getDevList() {
        return jdbcTemplate.query("select * from device", new BeanPropertyRowMapper<>(Device.class));
    }

    public void addDevice(String name, String ip, int vendor) {
        // State 1 puts the new device straight into SNMP polling, which skips only state 0.
        jdbcTemplate.update("insert into device(name, ip, state, vendor) values (?, ?, 1, ?)", name, ip, vendor);
    }

    public void saveAlerts(Long deviceId, Collection<?> descriptions) {
        jdbcTemplate.update("delete from device_alert where device_id = ?", deviceId);
        descriptions.forEach(d -> jdbcTemplate.update("insert into device_alert values (?, ?)", deviceId, d.toString()));
    }

    public void saveSupplies(Long deviceId, Map<String, Integer> levels) {
        jdbcTemplate.update("delete from device_supply where device_id = ?", deviceId);
        levels.forEach((name, level) -> jdbcTemplate.update("insert into device_supply values (?, ?, ?)", deviceId, name, level));
    }

    public List<String> getSupplyLines() {
        return jdbcTemplate.queryForList(SUPPLY_LINES + "order by d.id, s.name", String.class);
    }

    public List<String> getCriticalSupplyLines(int critical) {
        // Null levels never match, so devices without supplies drop out; with critical 10, level
        // 10 is listed and 11 is not.
        return jdbcTemplate.queryForList(SUPPLY_LINES + "where s.level <= ? order by d.id, s.name", String.class, critical);
    }
}
