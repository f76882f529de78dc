create table if not exists device (id identity, name varchar, ip varchar, state int, vendor int);
create table if not exists snmp_credential (device_id bigint primary key, community varchar, port int, version varchar);
create table if not exists device_counter (counter_id identity, device_id bigint, oid varchar, last_counter_value bigint);
create table if not exists device_counter_history (counter_id bigint, counter_value bigint, written_at timestamp);
create table if not exists device_alert (device_id bigint, description varchar);
create table if not exists device_supply (device_id bigint, name varchar, level int);
create table if not exists param (param_name varchar, param_value varchar);
