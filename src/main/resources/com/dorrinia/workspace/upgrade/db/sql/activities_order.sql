-- CONTRIBUTOR_EDITOR -> ACTIVITIES_ORDER: an item's activity stream is read in order of time.
create index activities_order_index on {db_schema}.activities_base (owning_item_id, created_ts);
