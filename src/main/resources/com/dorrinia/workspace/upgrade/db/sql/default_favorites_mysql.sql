-- FREEMIUM_MODEL_V1 -> DEFAULT_FAVORITES: a user without favorites gets the top-level items shared with him.
insert into {db_schema}.favorites (user_id, item_id)
    select distinct m.user_base_id, m.item_id from {db_schema}.memberships m, {db_schema}.users u, {db_schema}.items i
    where m.user_base_id = u.id and i.id = m.item_id and i.parent_id is null
    and not exists (select 1 from {db_schema}.favorites f where f.user_id = u.id);
