-- V_2_0_FINAL -> FILES_UNIQUE (after renumbering): one file per item and version.
alter table {db_schema}.files add constraint files_item_version_unique unique (item_id, version);
