-- V_2011_01_11 -> V_2011_04_30_GROUPS, second part (after duplicate names were renamed): groups and their members.
alter table app.users drop column is_enabled;
alter table app.users drop column admin_role;
alter table app.users drop column is_deleted;
alter table app.users drop column email_address;
alter table app.users drop column description;
alter table app.users drop column domain_name;
alter table app.users drop column directory_uuid;
alter table app.users add constraint users_user_name_unique unique (user_name);
alter table app.users add constraint users_full_name_unique unique (full_name);
create table app.user_groups (id bigint not null primary key, group_name varchar(255) not null);
create table app.group_members (group_id bigint not null, member_id bigint not null, primary key (group_id, member_id));
rename column app.memberships.user_id to user_base_id;
