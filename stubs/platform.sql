-- Stand-in for the contact-center platform's databases: the tables and columns that the sync's
-- SQL reads, with sample data. platform_main is the main database; platform_tenant is the
-- database of tenant "acme" (its db_server row points at it, and it tracks changes);
-- tenant "globex" has no db_server row, so it uses platform_main, which has no tracking tables;
-- tenant "initech" does not qualify (no extents flag bit 41-43).
-- Load: mariadb < stubs/platform.sql

DROP DATABASE IF EXISTS platform_main;
DROP DATABASE IF EXISTS platform_tenant;
CREATE DATABASE platform_main;
CREATE DATABASE platform_tenant;

USE platform_main;

CREATE TABLE account (id BIGINT PRIMARY KEY, contact_fk BIGINT);
CREATE TABLE contact (id BIGINT PRIMARY KEY, email VARCHAR(255));
CREATE TABLE extents (account_fk BIGINT, flags BIGINT);
CREATE TABLE tenant (id BIGINT PRIMARY KEY, account_fk BIGINT, db_name VARCHAR(64), ds_name VARCHAR(64));
CREATE TABLE data_source (name VARCHAR(64) PRIMARY KEY, primary_db_server_fk BIGINT);
CREATE TABLE db_server (id BIGINT PRIMARY KEY, host VARCHAR(255), port INT);
CREATE TABLE partition_domains (partition_fk BIGINT, domain_fk BIGINT);
CREATE TABLE domain (id BIGINT PRIMARY KEY, name VARCHAR(255), domain_host_fk BIGINT);
CREATE TABLE domain_host (id BIGINT PRIMARY KEY, host_fk BIGINT);
CREATE TABLE host (id BIGINT PRIMARY KEY, provider_fk BIGINT);
CREATE TABLE user_main (id BIGINT PRIMARY KEY, name VARCHAR(255), partition_fk BIGINT);
CREATE TABLE role (id BIGINT PRIMARY KEY, name VARCHAR(64));

INSERT INTO contact VALUES (1, 'admin@acme.example'), (2, 'admin@globex.example'), (3, 'admin@initech.example');
INSERT INTO account VALUES (1, 1), (2, 2), (3, 3);
INSERT INTO extents VALUES (1, 1 << 41), (2, 1 << 43), (3, 1 << 40);
INSERT INTO tenant VALUES (10, 1, 'platform_tenant', 'ds_acme'), (20, 2, 'platform_globex', 'ds_globex'),
    (30, 3, 'platform_initech', 'ds_initech');
INSERT INTO data_source VALUES ('ds_acme', 1);
INSERT INTO db_server VALUES (1, '127.0.0.1', 3306);
INSERT INTO partition_domains VALUES (10, 100), (20, 200), (30, 300);
INSERT INTO domain VALUES (100, 'acme', 1), (200, 'globex', NULL), (300, 'initech', NULL);
INSERT INTO domain_host VALUES (1, 1);
INSERT INTO host VALUES (1, 4);
INSERT INTO user_main VALUES (1000, 'akim', 10), (1001, 'jsmith', 10), (1002, 'mboss', 10), (1003, 'gone', 10), (2001, 'gsmith', 20);
INSERT INTO role VALUES (1, 'Agent'), (2, 'DomainSupervisor');

USE platform_tenant;

CREATE TABLE scc_user_settings (id BIGINT PRIMARY KEY, max_chats INT, max_emails INT, max_socials INT, max_cases INT,
    chat_flags INT, social_flags INT, email_flags INT, case_flags INT);
CREATE TABLE user_profile (id BIGINT PRIMARY KEY, name VARCHAR(255), domain_fk BIGINT, scc_user_settings_fk BIGINT);
CREATE TABLE user_cust (id BIGINT PRIMARY KEY, email VARCHAR(255), first_name VARCHAR(255), last_name VARCHAR(255),
    domain_fk BIGINT, scc_user_settings_fk BIGINT, user_profile_fk BIGINT, avatar_res_fk BIGINT);
CREATE TABLE user_roles (user_fk BIGINT, role_fk BIGINT);
CREATE TABLE domain_settings (id BIGINT PRIMARY KEY, settings TEXT);
CREATE TABLE custom_resource (id BIGINT PRIMARY KEY, domain_fk BIGINT, filename VARCHAR(255));
CREATE TABLE user_group (id BIGINT PRIMARY KEY, name VARCHAR(255), description VARCHAR(255));
CREATE TABLE domain_user_groups (domain_fk BIGINT, user_group_fk BIGINT);
CREATE TABLE user_group_users (user_group_fk BIGINT, user_fk BIGINT);
CREATE TABLE user_profile_user_groups (user_profile_fk BIGINT, user_group_fk BIGINT);
CREATE TABLE pd_campaign (id BIGINT PRIMARY KEY, name VARCHAR(255), domain_fk BIGINT);
CREATE TABLE pd_disposition (id BIGINT PRIMARY KEY, name VARCHAR(255), partition_fk BIGINT);
CREATE TABLE scc_tracking_tables (id BIGINT PRIMARY KEY, table_name VARCHAR(64), has_id_pk TINYINT);
CREATE TABLE scc_tracking (table_fk BIGINT, object_fk BIGINT, deleted TINYINT, ts BIGINT);
CREATE TABLE user_group_users_scc_tracking (user_group_fk BIGINT, user_fk BIGINT, deleted TINYINT, ts BIGINT);
CREATE TABLE user_profile_user_groups_scc_tracking (user_profile_fk BIGINT, user_group_fk BIGINT, deleted TINYINT, ts BIGINT);

INSERT INTO scc_user_settings VALUES (1, 3, 2, 1, 4, 3, 1, 0, 2), (2, 5, 6, 7, 8, 1, 3, 1, 0);
INSERT INTO user_profile VALUES (50, 'Sales', 100, 2);
-- jsmith: own settings and an avatar; mboss: a supervisor on profile Sales; akim: on profile Sales
-- and holding jsmith's settings row too; user 1003 is deleted.
INSERT INTO user_cust VALUES (1000, 'akim@acme.example', 'Ann', 'Kim', 100, 1, 50, NULL), (1001, 'jsmith@acme.example', 'John', 'Smith', 100, 1, NULL, 7),
    (1002, 'mboss@acme.example', 'Mary', 'Boss', 100, NULL, 50, NULL);
INSERT INTO user_roles VALUES (1000, 1), (1001, 1), (1002, 1), (1002, 2);
INSERT INTO domain_settings VALUES (100, '<settings><date_timezone value="Europe/Madrid"/></settings>');
INSERT INTO custom_resource VALUES (7, 100, 'jsmith.png');
INSERT INTO user_group VALUES (60, 'Support', 'Support team');
INSERT INTO domain_user_groups VALUES (100, 60);
INSERT INTO user_group_users VALUES (60, 1001), (60, 1002);
INSERT INTO user_profile_user_groups VALUES (50, 60);
INSERT INTO pd_campaign VALUES (70, 'Inbound', 100);
INSERT INTO pd_disposition VALUES (80, 'Resolved', 10);

INSERT INTO scc_tracking_tables VALUES (1, 'user_cust', 1), (2, 'custom_resource', 1), (3, 'scc_user_settings', 1),
    (4, 'user_group', 1), (5, 'pd_campaign', 1), (6, 'pd_disposition', 1), (7, 'user_profile', 1);
INSERT INTO scc_tracking VALUES (1, 1001, 0, 101), (1, 1003, 1, 102), (2, 7, 0, 103), (3, 1, 0, 104),
    (4, 60, 0, 105), (4, 61, 1, 106), (5, 70, 0, 107), (5, 71, 1, 108), (6, 80, 0, 109), (6, 81, 1, 110),
    (7, 50, 0, 111);
INSERT INTO user_group_users_scc_tracking VALUES (60, 1002, 0, 112);
INSERT INTO user_profile_user_groups_scc_tracking VALUES (50, 60, 0, 113);

-- Tenant globex's data lives in the main database, which has no tracking tables: a full sync.
CREATE TABLE platform_main.scc_user_settings LIKE scc_user_settings;
CREATE TABLE platform_main.user_cust LIKE user_cust;
CREATE TABLE platform_main.user_roles LIKE user_roles;
INSERT INTO platform_main.scc_user_settings VALUES (1, 2, 2, 2, 2, 1, 1, 1, 1);
INSERT INTO platform_main.user_cust VALUES (2001, 'gsmith@globex.example', 'Gil', 'Smith', 200, 1, NULL, NULL);
INSERT INTO platform_main.user_roles VALUES (2001, 1);
