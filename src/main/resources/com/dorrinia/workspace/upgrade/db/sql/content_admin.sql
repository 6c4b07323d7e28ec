-- V_2011_04_30_GROUPS -> V_CONTENT_ADMIN: content administrators.
alter table app.users_base add column is_content_admin smallint default 0 not null;
