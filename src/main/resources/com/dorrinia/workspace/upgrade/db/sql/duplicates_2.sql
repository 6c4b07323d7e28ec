-- V_CONTENT_ADMIN -> V_DUPLICATES, second part: versions are numbered and the current file is the item's file_id.
alter table app.files drop column major_version;
alter table app.files drop column minor_version;
alter table app.files drop column size;
alter table app.files drop column is_current;
alter table app.files alter column version not null;
alter table app.files alter column file_data_id not null;
