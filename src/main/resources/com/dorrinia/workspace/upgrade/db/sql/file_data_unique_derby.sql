-- NO_NICTEXT_FOLDER -> FILE_DATA_UNIQUE (after every file data has its hash): one file data per content.
drop index {db_schema}.hash_index;
alter table {db_schema}.file_data add constraint file_data_hash_unique unique (hash);
