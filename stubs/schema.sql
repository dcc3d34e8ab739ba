-- Stand-in for the tables of the wider shared database that the service only reads, loaded after
-- src/main/resources/schema.sql.
CREATE TABLE IF NOT EXISTS users (
    login    varchar PRIMARY KEY,
    admin    varchar,
    metadata varchar
);

CREATE TABLE IF NOT EXISTS parametres (
    parametre varchar PRIMARY KEY,
    valeur    varchar
);

CREATE TABLE IF NOT EXISTS qualitometres_points_operations (
    idqualitometre bigint NOT NULL,
    idoperation    bigint NOT NULL,
    jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS qualitometres_points_analyses (
    idqualitometre bigint NOT NULL,
    idoperation    bigint NOT NULL,
    parametre      varchar,
    jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS qesout_journal (
    jobexecutionid bigint NOT NULL,
    stationcode    varchar NOT NULL,
    logdate        timestamp NOT NULL,
    message        varchar
);
