-- NON_UNIQUE_FULLNAME -> DC_FILE_DATES: the creation and change dates a desktop client reports for a file.
alter table app.files add column file_created_ts timestamp;
alter table app.files add column file_modified_ts timestamp;
