-- BETA6 -> BETA7: items keep their page layout.
alter table app.items add column layout varchar(4000);
