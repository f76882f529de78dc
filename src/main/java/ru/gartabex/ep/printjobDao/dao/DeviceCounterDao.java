/*
 * Reads a device's stored counters, upserts their latest values keyed by device and OID, and
 * appends a timestamped history row per counter.
 */
package ru.gartabex.ep.printjobDao.dao;

import java.util.List;

import org.springframework.jdbc.core.*;
import org.springframework.stereotype.Repository;

import ru.gartabex.ep.dto.DeviceAdditionalCounter;

@Repository
public class DeviceCounterDao {

    private final JdbcTemplate jdbcTemplate;

    public DeviceCounterDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<DeviceAdditionalCounter> getCountersByDeviceId(Long deviceId) {
        return jdbcTemplate.query("select * from device_counter where device_id = ?", new BeanPropertyRowMapper<>(DeviceAdditionalCounter.class), deviceId);
    }

    public void writeCounter(List<DeviceAdditionalCounter> counters) {
        // The H2 MERGE with KEY updates the row matching device_id and oid, or inserts one;
        // counterId is not passed.
        counters.forEach(counter -> jdbcTemplate.update("merge into device_counter(device_id, oid, last_counter_value) key(device_id, oid) values (?, ?, ?)",
                counter.getDeviceId(), counter.getOid(), counter.getLastCounterValue()));
    }

    public void addCounterHistoryRecord(List<DeviceAdditionalCounter> counters) {
        // Relies on counterId, so pass counters read back from the table, not fresh ones from
        // XeroxCounterLoader, which leave it null.
        counters.forEach(counter -> jdbcTemplate.update("insert into device_counter_history values (?, ?, current_timestamp)",
                counter.getCounterId(), counter.getLastCounterValue()));
    }
}
