-- hologres
DROP TABLE IF EXISTS example_orders;
-- hologres
CREATE TABLE example_orders (id int PRIMARY KEY, item text, amount float8);
-- hologres
CALL set_table_property('example_orders', 'binlog.level', 'replica');

CREATE TABLE orders (id INT, item STRING, amount DOUBLE, PRIMARY KEY (id) NOT ENFORCED) WITH (
    'connector' = 'hologres',
    'endpoint' = '${HOLO_ENDPOINT}',
    'dbname' = '${HOLO_DATABASE}',
    'username' = '${HOLO_USERNAME}',
    'password' = '${HOLO_PASSWORD}',
    'tablename' = 'example_orders'
);

-- inserts orders 1 to 3, updates order 1 with its second amount, deletes order 2 once its sum is 0
INSERT INTO orders
SELECT id, MAX(item), SUM(amount)
FROM (VALUES (1, 'apple', 1.5), (2, 'pear', 2.0), (3, 'plum', 3.0), (1, 'apple', 1.0), (2, 'pear', -2.0))
    AS v (id, item, amount)
GROUP BY id HAVING SUM(amount) > 0;

-- hologres
SELECT * FROM example_orders ORDER BY id;

-- the same table as a source reads its binlog from the first change on
CREATE TABLE orders_binlog (id INT, item STRING, amount DOUBLE, PRIMARY KEY (id) NOT ENFORCED) WITH (
    'connector' = 'hologres',
    'endpoint' = '${HOLO_ENDPOINT}',
    'dbname' = '${HOLO_DATABASE}',
    'username' = '${HOLO_USERNAME}',
    'password' = '${HOLO_PASSWORD}',
    'tablename' = 'example_orders',
    'binlogStartupMode' = 'earliestOffset'
);

SELECT * FROM orders_binlog;

-- the catalog shows the tables of the Hologres database and reads them with the connector
CREATE CATALOG holo WITH (
    'type' = 'hologres',
    'endpoint' = '${HOLO_ENDPOINT}',
    'dbname' = '${HOLO_DATABASE}',
    'username' = '${HOLO_USERNAME}',
    'password' = '${HOLO_PASSWORD}'
);

SHOW TABLES FROM holo.`public`;

SELECT * FROM holo.`public`.example_orders;
