-- EXTERNAL_SHARING -> NO_NICTEXT_FOLDER: the item types nictext and folder are gone; their items become texts and pages.
update {db_schema}.items set type = 'text' where type = 'nictext';
update {db_schema}.items set type = 'page' where type = 'folder';
