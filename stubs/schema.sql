create table if not exists cms (id serial primary key, title text not null, subtitle text, comment text);
create table if not exists cms_document (id serial primary key, cms_id int not null, path text);
create table if not exists cms_message (id bigserial primary key, cms_id bigint not null, message text not null, author text, archived boolean not null default false);
create table if not exists cms_follower (login text not null, cms_id bigint not null, primary key (login, cms_id));
create table if not exists parameters (parameter text primary key, value text);
