/*
 * Reads named configuration values from the param table; one name may hold several values.
 */
package ru.linologi.core.scp.srv;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ParamLoadSrv {

    private final JdbcTemplate jdbcTemplate;

    public ParamLoadSrv(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public int getIntParam(String name, int def) {
        // Takes the first returned value, or def when there is none; a non-numeric value throws
        // NumberFormatException.
        return getArray(name).stream().findFirst().map(Integer::parseInt).orElse(def);
    }

    public List<String> getArray(String name) {
        return jdbcTemplate.queryForList("select param_value from param where param_name = ?", String.class, name);
    }
}
