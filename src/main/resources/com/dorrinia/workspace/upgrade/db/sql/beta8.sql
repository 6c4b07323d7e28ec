-- BETA8 -> V_2011_01_11: indexes for walking the item tree and its files.
create index items_parent_index on app.items (parent_id);
create index files_item_index on app.files (item_id);
