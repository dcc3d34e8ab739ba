-- Tables the service writes.
CREATE TABLE IF NOT EXISTS jobs (
    id            bigserial PRIMARY KEY,
    nom           varchar,
    description   varchar,
    planification varchar,
    login         varchar,
    parametres    text,
    job_type      varchar,
    datemaj       timestamp
);

CREATE TABLE IF NOT EXISTS jobs_execution (
    id                  bigserial PRIMARY KEY,
    execution_timestamp timestamp NOT NULL,
    job_id              bigint NOT NULL,
    duration            bigint,
    codestatut          integer
);

CREATE TABLE IF NOT EXISTS jobs_journal (
    id                  bigserial PRIMARY KEY,
    commentaire         varchar,
    valeur              text,
    execution_timestamp timestamp,
    station             varchar,
    job_execution_id    bigint NOT NULL,
    nomfichier          varchar
);

CREATE TABLE IF NOT EXISTS jobs_execution_files (
    id             bigserial PRIMARY KEY,
    jobid          bigint NOT NULL,
    jobexecutionid bigint,
    name           varchar
);
