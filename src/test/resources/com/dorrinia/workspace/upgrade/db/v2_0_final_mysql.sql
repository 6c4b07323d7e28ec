-- A MySQL schema at version V_2_0_FINAL (the Derby schema at that version), with data for the later steps.
create table version (version varchar(64) not null);
insert into version values ('V_2_0_FINAL');
create table users_base (id bigint not null auto_increment primary key, is_enabled smallint not null default 1, admin_role varchar(32) not null default 'None', is_deleted smallint not null default 0, is_content_admin smallint not null default 0, email_address varchar(255), description varchar(1000), domain_name varchar(255), directory_uuid varchar(255));
create table users (id bigint not null primary key, user_name varchar(255) not null unique, full_name varchar(255) not null, password varchar(255), admin_language varchar(16));
create table user_groups (id bigint not null primary key, group_name varchar(255) not null);
create table group_members (group_id bigint not null, member_id bigint not null, primary key (group_id, member_id));
create table items (id bigint not null auto_increment primary key, parent_id bigint, type varchar(64) not null, name varchar(1000), item_value longtext, created_ts timestamp not null default current_timestamp, updated_ts timestamp not null default current_timestamp, created_by bigint, updated_by bigint, is_visible smallint not null default 1, is_deleted smallint not null default 0, layout varchar(4000), file_id bigint);
create table files (id bigint not null auto_increment primary key, item_id bigint not null, name varchar(1000), created_ts timestamp not null default current_timestamp, file_data_id bigint not null, version int not null, file_created_ts timestamp null, file_modified_ts timestamp null);
create table file_data (id bigint not null auto_increment primary key, size bigint not null, hash varchar(64), index hash_index (hash));
create table memberships (id bigint not null auto_increment primary key, item_id bigint not null, user_base_id bigint not null, role varchar(32) not null);
create table activities_base (id bigint not null auto_increment primary key, owning_item_id bigint not null, related_item_id bigint, story_id bigint, created_by bigint, created_ts timestamp not null default current_timestamp, text varchar(4000));
create table favorites (user_id bigint not null, item_id bigint not null, primary key (user_id, item_id));
insert into users_base (id) values (1), (2);
insert into users (id, user_name, full_name, password) values (1, 'externalguest', 'Ext', 'x'), (2, 'externalguest_1', 'Ext 1', 'x');
insert into items (id, type, file_id) values (1, 'file', 4), (2, 'nictext', null);
insert into memberships (item_id, user_base_id, role) values (1, 1, 'Contributor');
-- data 2 has its file in the data directory, data 3 has none
insert into file_data (id, size, hash) values (1, 1, 'abc1'), (2, 1, null), (3, 1, '');
insert into files (id, item_id, file_data_id, version, created_ts) values (1, 1, 1, 1, '2020-01-01'), (2, 1, 1, 1, '2020-01-02'), (3, 1, 2, 2, '2020-01-03'), (4, 1, 3, 3, '2020-01-04');
