delete from device; delete from snmp_credential; delete from param; delete from device_supply;
insert into device values (1, 'a', '127.0.0.2', 1, 253), (2, 'b', '127.0.0.3', 1, 253), (3, 'c', '127.0.0.2', 0, 253);
insert into snmp_credential values (1, 'public', 161, 'v1');
insert into device_supply values (1, 'Toner', 10), (1, 'Drum', 75);
