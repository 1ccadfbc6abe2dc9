CREATE TABLE repository (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255), creation_date TIMESTAMP, last_modified_date TIMESTAMP, fk_owner VARCHAR(255), fk_color_scheme BIGINT);
CREATE TABLE users (user_id VARCHAR(255) NOT NULL PRIMARY KEY, first_name VARCHAR(255), last_name VARCHAR(255), is_active SMALLINT, is_admin SMALLINT, is_locked SMALLINT, is_external SMALLINT, email VARCHAR(255), password VARCHAR(255), last_login TIMESTAMP);
CREATE TABLE repository_access (id BIGINT NOT NULL PRIMARY KEY, fk_repository BIGINT, fk_user VARCHAR(255), fk_role BIGINT, access_level INTEGER);
CREATE TABLE snapshot (id BIGINT NOT NULL PRIMARY KEY, fk_repository BIGINT, config CLOB);
CREATE TABLE color_scheme (id BIGINT NOT NULL PRIMARY KEY, scheme_name VARCHAR(255), scheme_data VARCHAR(4000));
CREATE TABLE user_language (id BIGINT NOT NULL PRIMARY KEY, uuid VARCHAR(36), language_name VARCHAR(255), ikon VARCHAR(255));
CREATE TABLE language_description_type (id BIGINT NOT NULL PRIMARY KEY, title VARCHAR(255), summary VARCHAR(4000));
CREATE TABLE attr_common (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255),
  bool_field1 SMALLINT, bool_field2 SMALLINT, bool_field3 SMALLINT,
  int_field1 INTEGER, int_field2 INTEGER, bigint_field1 BIGINT, bigint_field2 BIGINT,
  float_field1 FLOAT, float_field2 FLOAT, float_field3 FLOAT,
  string_field1 VARCHAR(4000), string_field2 VARCHAR(4000), string_field3 VARCHAR(4000),
  string_field4 VARCHAR(4000), string_field5 VARCHAR(4000), string_field6 VARCHAR(4000),
  text_field1 CLOB, clob_field1 CLOB,
  date_field1 TIMESTAMP, date_field2 TIMESTAMP, date_field3 TIMESTAMP,
  fk_def_attr BIGINT, fk_key_attr BIGINT, fk_user_list BIGINT, fk_src_attr BIGINT);
CREATE TABLE attr_tree_choice (id BIGINT NOT NULL PRIMARY KEY, tree BIGINT);
CREATE TABLE flow_rule (flow_rule_id BIGINT NOT NULL PRIMARY KEY, fk_src_act BIGINT, fk_dest_act BIGINT);
CREATE TABLE flow_rule_custom (id BIGINT NOT NULL PRIMARY KEY, fk_flow_rule BIGINT);
CREATE TABLE database_version (version INTEGER NOT NULL);
INSERT INTO repository (id, name) VALUES (1, 'Repository');
INSERT INTO users VALUES ('removeme', 'Remove', 'Me', 1, 0, 0, 0, 'removeme@mail.example', '', NULL);
INSERT INTO snapshot (id, fk_repository) VALUES (1, 1);
INSERT INTO user_language (id, language_name) VALUES (1, 'English');
INSERT INTO language_description_type (id, title) VALUES (1, 'Description');
INSERT INTO database_version VALUES (2);
