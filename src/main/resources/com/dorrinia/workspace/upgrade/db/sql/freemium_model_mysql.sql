-- FILESTORE_JOURNAL -> FREEMIUM_MODEL_V1 (MySQL only): the plan the workspace runs under, free unless bought.
create table {db_schema}.subscription (
    plan varchar(32) not null,
    max_users int,
    max_storage bigint
);
insert into {db_schema}.subscription (plan) values ('free');
