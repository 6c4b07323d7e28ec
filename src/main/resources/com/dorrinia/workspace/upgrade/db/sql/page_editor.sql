-- EXTERNAL_GUEST_USER -> CONTRIBUTOR_EDITOR: the role Contributor is now Editor.
update {db_schema}.memberships set role = 'Editor' where role = 'Contributor';
