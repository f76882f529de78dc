/*
 * Boots the application against in-memory H2 seeded from printers.sql, with a GreenMail SMTP
 * server on port 3025, a mocked TaskScheduler and an snmpsimd agent answering at 127.0.0.2. Each
 * test drives one worker or service directly, then checks the tables, captured log output or
 * received mail.
 */
package ru.gartabex.eyeprint.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.*;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.util.AopTestUtils;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.*;

import ru.gartabex.ep.alertmonitoringOA.eyprint.alertmonitor.AlertWorker;
import ru.gartabex.ep.allscan.AllScanWorker;
import ru.gartabex.ep.suppliesmonitoringOA.SuppliesWorker;
import ru.gartabex.eyeprint.service.srv.*;

@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:test", "spring.mail.port=3025"})
@ExtendWith(OutputCaptureExtension.class)
@Sql("/printers.sql")
@MockitoBean(types = TaskScheduler.class)
class EyePrintTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);
    @Autowired JdbcTemplate jdbc;
    @Autowired AutowireCapableBeanFactory beans;

    @BeforeAll
    static void startPrinter() throws Exception {
        // Requires snmpsimd on the PATH; it serves SNMP replies from the stubs directory, and the
        // shutdown hook stops it when the JVM exits.
        Process snmpsimd = Runtime.getRuntime().exec("snmpsimd --data-dir=stubs --agent-udpv4-endpoint=127.0.0.2:161 --process-user=nobody --process-group=nogroup");
        Runtime.getRuntime().addShutdownHook(new Thread(snmpsimd::destroy));
        // Blocks reading the agent's error stream until a line contains Listening, so tests start
        // after it is ready; if the stream ends first, startup simply continues.
        snmpsimd.errorReader().lines().anyMatch(line -> line.contains("Listening"));
    }

    List<String> rows(String sql) {
        return jdbc.queryForList(sql, String.class);
    }

    // autowire builds a new instance with constructor injection on each call instead of fetching a
    // context bean.
    void collectCounters() {
        ((AdditionalCounterSrv) beans.autowire(AdditionalCounterSrv.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).updateDeviceCounter();
    }

    @Test
    void licenceExpired(CapturedOutput output) {
        beans.getBean(AlertMonitoringSrv.class).checkLicense();
        assertThat(output).contains("Лицензия истекла");
    }

    @Test
    void scanAddsEachNewPrinterOnce() {
        jdbc.execute("delete from device; insert into param values ('eyeprint.net_scaner.range', '127.0.0.2-3')");
        AllScanWorker scan = beans.getBean(AllScanWorker.class);
        scan.start();
        scan.start();
        assertThat(rows("select concat_ws(' ', name, ip, state, vendor) from device")).containsExactly("Xerox WorkCentre 5335 127.0.0.2 1 253");
    }

    @Test
    void alertsAndSuppliesOfMonitoredPrinters() {
        beans.getBean(AlertWorker.class).start();
        beans.getBean(SuppliesWorker.class).start();
        assertThat(rows("select device_id || description from device_alert")).containsExactly("1Toner low");
        assertThat(rows("select concat_ws(' ', name, level) from device_supply where device_id = 1")).containsExactly("Toner 8", "Drum 75");
    }

    @Test
    void xeroxCountersInsertedThenChangedOneUpdatedWithHistory() {
        collectCounters();
        // Changing one stored value makes the second collection see that counter differ, so only
        // it gets a history row.
        jdbc.update("update device_counter set last_counter_value = 1 where oid like '%.7'");
        collectCounters();
        // The substring from 33 keeps the OID tail, such as 20.1.
        assertThat(rows("select concat_ws(' ', device_id, substring(oid, 33), last_counter_value) from device_counter order by counter_id"))
                .containsExactly("1 20.1 152340", "1 20.7 20315");
        assertThat(rows("select counter_value from device_counter_history")).containsExactly("20315");
    }

    @Test
    void infoMailToEachAddressListsEveryDevice() {
        jdbc.update("insert into param values ('', 'a@x.test'), ('', 'b@x.test')");
        // Calls startDemonM on the unproxied target object.
        AopTestUtils.<AlertMonitoringSrv>getTargetObject(beans.getBean(AlertMonitoringSrv.class)).startDemonM();
        for (String to : List.of("a@x.test", "b@x.test")) {
            // Received bodies use CRLF between the lines the service joined with a newline.
            assertThat(greenMail.getReceivedMessagesForDomain(to)).extracting(GreenMailUtil::getBody).containsExactly(
                    "a (127.0.0.2): Drum 75%\r\na (127.0.0.2): Toner 10%\r\nb (127.0.0.3): -\r\nc (127.0.0.2): -");
        }
    }

    @Test
    void criticalMailListsOnlyLowSupplies() {
        jdbc.update("insert into param values ('eyeprint.supplies.email', 'a@x.test')");
        SuppliesWorker suppliesWorker = beans.getBean(SuppliesWorker.class);
        suppliesWorker.startEmailInfo();
        // Level 11 is above the default threshold of 10, so the second run sends nothing and only
        // one mail arrives.
        jdbc.update("update device_supply set level = 11");
        suppliesWorker.startEmailInfo();
        assertThat(greenMail.getReceivedMessages()).extracting(GreenMailUtil::getBody).containsExactly("a (127.0.0.2): Toner 10%");
    }
}
