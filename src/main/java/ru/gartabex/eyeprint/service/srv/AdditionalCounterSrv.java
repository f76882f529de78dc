/*
 * Polls each active device for extra counters over SNMP about once a minute and writes to the
 * counter store only new or changed values. A one-second scheduled tick checks nextRun and returns
 * early until it is due. Each due run reads the device list, builds a map of the stored counters
 * keyed by OID, gets SNMP credentials or falls back to defaults, loads counters through
 * XeroxCounterLoader, and then compares them with the map. Failures are caught per device, so one
 * bad device does not stop the others.
 */
package ru.gartabex.eyeprint.service.srv;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.gartabex.ep.dao.PrinterDao;
import ru.gartabex.ep.dao.SnmpCredentialDao;
import ru.gartabex.ep.dto.Device;
import ru.gartabex.ep.dto.DeviceAdditionalCounter;
import ru.gartabex.ep.dto.printer.SnmpCredentialDto;
import ru.gartabex.ep.printjobDao.dao.DeviceCounterDao;
import ru.gartabex.ep.snmp.srv.XeroxCounterLoader;

@Component
public class AdditionalCounterSrv {

    private static final Logger log = LoggerFactory.getLogger(AdditionalCounterSrv.class);
    /**
     * Starts at construction time, so the first tick runs a collection at once; after that it is
     * pushed 60 seconds past the end of each completed run.
     */
    private LocalDateTime nextRun = LocalDateTime.now();
    private final PrinterDao printerDao;
    private final DeviceCounterDao deviceCounterDao;
    private final SnmpCredentialDao snmpCredentialDao;
    private final XeroxCounterLoader xeroxCounterLoader;

    /**
     * The 1000 ms rate only sets how often the gate is checked. Because nextRun is set when a run
     * ends, the actual period is the run time plus 60 seconds.
     */
    @Scheduled(fixedRate = 1000)
    public void updateDeviceCounter() {
        if (nextRun.isAfter(LocalDateTime.now())) {
            return;
        }
        try {
            List<Device> list = printerDao.getDevList();
            for (Device device : list) {
                try {
                    // Devices with state 0 are skipped before any database or SNMP work.
                    if (device.getState() == 0) {
                        continue;
                    }
                    log.info("Начинаем сбор счетчиков для принтера {} с именем {}", device.getId(), device.getName());
                    // получаем данные для текущего устройства
                    List<DeviceAdditionalCounter> counters = deviceCounterDao.getCountersByDeviceId(device.getId());
                    // сохраняем в map
                    Map<String, DeviceAdditionalCounter> refs = counters
                            .stream()
                            .collect(Collectors.toMap(DeviceAdditionalCounter::getOid, Function.identity()));
                    SnmpCredentialDto snmpCredential;
                    try {
                        snmpCredential = snmpCredentialDao.getSnmpCredential(device.getId());
                    } catch (Exception ex) {
                        // Used only when the lookup throws. The device is then polled with
                        // community "public", port 161 and version "v2" instead of being skipped.
                        snmpCredential = SnmpCredentialDto.builder()
                                .community("public")
                                .port(161)
                                .version("v2")
                                .build();
                    }
                    // Skips a device if the lookup returned null or if its vendor code is anything
                    // other than 0xfd. Both cases log the same warning.
                    if (snmpCredential == null || device.getVendor() != 0xfd) {
                        log.warn("Для принтера {} не найдены параметры подключения к snmp!", device.getId());
                        continue;
                    }
                    try {
                        List<DeviceAdditionalCounter> counterListFromDevice = xeroxCounterLoader.getXeroxCounters(device, snmpCredential);
                        List<DeviceAdditionalCounter> counterToSave = new ArrayList<>();
                        counterListFromDevice.forEach(counter -> {
                            if (refs.containsKey(counter.getOid())) {
                                // The stored value is overwritten in the map. If the device
                                // reports the same OID twice, the second reading is compared
                                // against the first reading, not against the database value.
                                DeviceAdditionalCounter savedCounter = refs.get(counter.getOid());
                                if (savedCounter.getLastCounterValue().compareTo(counter.getLastCounterValue()) != 0) {
                                    // новое значение не равно сохраненному - сохраняем
                                    savedCounter.setLastCounterValue(counter.getLastCounterValue());
                                    // Copies the stored counterId onto the fresh reading, so
                                    // writeCounter below updates the existing row rather than
                                    // treating it as new.
                                    counter.setCounterId(savedCounter.getCounterId());
                                    counterToSave.add(counter);
                                }
                            } else {
                                // ранее не было такого счетчика - добавляем
                                counter.setDeviceId(device.getId());
                                // A counter with an unknown OID is written at once, one at a time.
                                // It gets no history record and is not counted in counterToSave.
                                deviceCounterDao.writeCounter(Collections.singletonList(counter));
                            }
                        });
                        log.info("Для принтера получено {} счетчиков, для обновления {}", counterListFromDevice.size(), counterToSave.size());
                        if (!counterToSave.isEmpty()) {
                            // Every counter in the batch gets the device id before the batch write
                            // and the history write, which both take the same list.
                            counterToSave.forEach(counter -> counter.setDeviceId(device.getId()));
                            deviceCounterDao.writeCounter(counterToSave);
                            deviceCounterDao.addCounterHistoryRecord(counterToSave);
                        }
                    } catch (Exception e) {
                        log.warn("Ошибка получения счетчиков для устройства {}", device.getId(), e);
                    }
                } catch (Exception e) {
                    log.warn("Ошибка обработки для принтера {}", device.getId(), e);
                }
            }
            // Reached only after the whole device loop finishes. If getDevList throws, nextRun
            // stays in the past and the next one-second tick tries again.
            nextRun = LocalDateTime.now().plusSeconds(60);
            log.info("Следующий запуск сбора дополнительных счетчиков {}", nextRun);
        } catch (Exception e) {
            log.warn("Что то пошло не так ");
        }
    }

    public AdditionalCounterSrv(PrinterDao printerDao, DeviceCounterDao deviceCounterDao, SnmpCredentialDao snmpCredentialDao, XeroxCounterLoader xeroxCounterLoader) {
        this.printerDao = printerDao;
        this.deviceCounterDao = deviceCounterDao;
        this.snmpCredentialDao = snmpCredentialDao;
        this.xeroxCounterLoader = xeroxCounterLoader;
    }

}
