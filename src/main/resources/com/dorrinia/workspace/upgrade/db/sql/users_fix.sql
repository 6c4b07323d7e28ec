-- V_DUPLICATES -> V_USERS_FIX: users.id takes the id of users_base and generates none of its own.
alter table app.users add column new_id bigint;
update app.users set new_id = id;
alter table app.users drop column id;
rename column app.users.new_id to id;
alter table app.users alter column id not null;
alter table app.users add constraint users_pk primary key (id);
