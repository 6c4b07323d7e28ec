-- ACTIVITIES_ORDER -> FILESTORE_JOURNAL (MySQL only): journal of the file store's writes and deletions,
-- so that a shared file store can be brought in line with the database.
create table {db_schema}.filestore_journal (
    id bigint not null auto_increment primary key,
    file_data_id bigint not null,
    operation varchar(16) not null,
    created_ts timestamp not null default current_timestamp
);
create index filestore_journal_created_index on {db_schema}.filestore_journal (created_ts);
