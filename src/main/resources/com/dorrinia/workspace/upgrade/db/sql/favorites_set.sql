-- DC_FILE_DATES -> FAVORITES_SET: each user's favorite items.
create table app.favorites (user_id bigint not null, item_id bigint not null, primary key (user_id, item_id));
