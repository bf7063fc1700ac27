insert ignore into oauth_client_details (client_id, resource_ids, client_secret, scope, authorized_grant_types, authorities)
values ('client_2', 'gateway', 'CLIENT_SECRET_PLACEHOLDER', 'read', 'client_credentials', 'ROLE_USER');
