-- Stand-in for the Hologres-only objects that the connector uses, on plain PostgreSQL.
-- Loaded into template1, so that every database created afterwards has them too.

CREATE SCHEMA hologres;

-- The version that hg_version() reports; each database has its own row to update.
CREATE TABLE hologres.hg_stand_in_version (version text NOT NULL);
INSERT INTO hologres.hg_stand_in_version VALUES ('2.1.27');

CREATE FUNCTION public.hg_version() RETURNS text LANGUAGE sql STABLE AS
$$ SELECT 'Hologres ' || version || ' (stand-in)' FROM hologres.hg_stand_in_version LIMIT 1 $$;

CREATE TABLE hologres.hg_table_properties (
    table_namespace text NOT NULL,
    table_name text NOT NULL,
    property_key text NOT NULL,
    property_value text,
    PRIMARY KEY (table_namespace, table_name, property_key)
);

-- The value of a table property, or null.
CREATE FUNCTION hologres.hg_table_property(rel regclass, key text) RETURNS text LANGUAGE sql STABLE AS
$$ SELECT p.property_value FROM hologres.hg_table_properties p
   JOIN pg_class c ON c.relname = p.table_name JOIN pg_namespace n ON n.oid = c.relnamespace
   WHERE c.oid = rel AND n.nspname = p.table_namespace AND p.property_key = key $$;

-- The binlog of a table: its meta columns, the shard, then the table's own columns.
CREATE SEQUENCE hologres.hg_binlog_lsn;

CREATE FUNCTION hologres.hg_binlog_table(rel regclass) RETURNS text LANGUAGE sql STABLE AS
$$ SELECT 'hologres.binlog_' || rel::oid $$;

-- The shard of a row: a hash of its primary key (of the whole row without one), modulo shard_count.
CREATE FUNCTION hologres.hg_shard_of(rel regclass, r jsonb) RETURNS integer LANGUAGE sql STABLE AS
$$ SELECT (abs(hashtext(coalesce(
       (SELECT string_agg(r ->> a.attname, ',' ORDER BY k.ord)
        FROM pg_index i, unnest(i.indkey::int2[]) WITH ORDINALITY k(attnum, ord), pg_attribute a
        WHERE i.indrelid = rel AND i.indisprimary AND a.attrelid = rel AND a.attnum = k.attnum),
       r::text))::bigint)
     % coalesce(hologres.hg_table_property(rel, 'shard_count')::int, 1))::integer $$;

CREATE FUNCTION hologres.hg_binlog_append() RETURNS trigger LANGUAGE plpgsql AS $$
DECLARE
    rel regclass := TG_ARGV[0]::oid;
    ins text := format('INSERT INTO %s SELECT $1, $2, $3, $4, ($5).*', hologres.hg_binlog_table(rel));
    ts bigint := (extract(epoch FROM clock_timestamp()) * 1000000)::bigint;
BEGIN
    IF TG_OP IN ('DELETE', 'UPDATE') THEN
        EXECUTE ins USING nextval('hologres.hg_binlog_lsn'), CASE TG_OP WHEN 'DELETE' THEN 2 ELSE 3 END,
            ts, hologres.hg_shard_of(rel, to_jsonb(OLD)), OLD;
    END IF;
    IF TG_OP IN ('INSERT', 'UPDATE') THEN
        EXECUTE ins USING nextval('hologres.hg_binlog_lsn'), CASE TG_OP WHEN 'INSERT' THEN 5 ELSE 7 END,
            ts, hologres.hg_shard_of(rel, to_jsonb(NEW)), NEW;
    END IF;
    RETURN NULL;
END $$;

-- Sets a table property; binlog.level 'replica' starts the table's binlog.
CREATE PROCEDURE public.set_table_property(tbl text, key text, value text) LANGUAGE plpgsql AS $$
DECLARE
    rel regclass := tbl::regclass;
BEGIN
    INSERT INTO hologres.hg_table_properties
    SELECT n.nspname, c.relname, lower(key), value
    FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.oid = rel
    ON CONFLICT (table_namespace, table_name, property_key) DO UPDATE SET property_value = excluded.property_value;
    IF lower(key) = 'binlog.level' AND lower(value) = 'replica' THEN
        EXECUTE format('CREATE TABLE IF NOT EXISTS %s AS SELECT 0::bigint AS hg_binlog_lsn,'
            || ' 0::integer AS hg_binlog_event_type, 0::bigint AS hg_binlog_timestamp_us,'
            || ' 0::integer AS hg_shard_id, t.* FROM %s t WITH NO DATA', hologres.hg_binlog_table(rel), rel);
        EXECUTE format('CREATE OR REPLACE TRIGGER hg_binlog AFTER INSERT OR UPDATE OR DELETE ON %s'
            || ' FOR EACH ROW EXECUTE FUNCTION hologres.hg_binlog_append(%s)', rel, rel::oid);
    END IF;
END $$;

-- The LATEST cursor of a shard: the shard, then its last LSN (0 when it has none).
CREATE FUNCTION public.hg_get_binlog_cursor(tbl text, cursor_type text, shard integer)
RETURNS TABLE (shard_id integer, hg_binlog_lsn bigint) LANGUAGE plpgsql AS $$
BEGIN
    IF upper(cursor_type) <> 'LATEST' THEN
        RAISE EXCEPTION 'cursor type % is not supported', cursor_type;
    END IF;
    RETURN QUERY EXECUTE format('SELECT $1, coalesce(max(hg_binlog_lsn), 0) FROM %s WHERE hg_shard_id = $1',
        hologres.hg_binlog_table(tbl::regclass)) USING shard;
END $$;
