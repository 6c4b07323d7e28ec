-- NO_NICTEXT_FOLDER -> FILE_DATA_UNIQUE (after every file data has its hash; hash_index is dropped before): one file data per content.
alter table {db_schema}.file_data add constraint file_data_hash_unique unique (hash);
