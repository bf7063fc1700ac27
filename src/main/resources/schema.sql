create table if not exists oauth_client_details (
  client_id varchar(128) primary key,
  resource_ids varchar(256),
  client_secret varchar(256),
  scope varchar(256),
  authorized_grant_types varchar(256),
  web_server_redirect_uri varchar(256),
  authorities varchar(256),
  access_token_validity int,
  refresh_token_validity int,
  additional_information varchar(4096),
  autoapprove varchar(256)
);

create table if not exists oauth_code (
  code varchar(256),
  authentication blob
);

create table if not exists gateway_api_define (
  id int auto_increment primary key,
  path varchar(256),
  service_id varchar(256),
  url varchar(256),
  role varchar(64),
  enabled boolean not null default true
);

create table if not exists gateway_rate_limit (
  id int auto_increment primary key,
  limits bigint not null,
  time_unit bigint not null
);

create table if not exists gateway_client_config_relation (
  id int auto_increment primary key,
  client_id varchar(128) not null,
  api_define_id int not null,
  rate_limit_id int,
  time_limit_id int
);
