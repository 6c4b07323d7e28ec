-- FILES_UNIQUE -> EXTERNAL_SHARING: items shared with people outside through a link token.
create table {db_schema}.external_shares (id bigint not null auto_increment primary key, item_id bigint not null, token varchar(64) not null, created_by bigint, created_ts timestamp not null default current_timestamp, expires_ts timestamp null);
create unique index external_shares_token_index on {db_schema}.external_shares (token);
