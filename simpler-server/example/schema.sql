CREATE TABLE IF NOT EXISTS CUSTOMER (
    id VARCHAR(36) PRIMARY KEY,
    name VARCHAR(100),
    email VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS PURCHASE_ORDER (
    id VARCHAR(36) PRIMARY KEY,
    customer_id VARCHAR(36),
    amount DECIMAL(10, 2),
    status VARCHAR(20),
    created_on DATETIME,
    updated_on DATETIME
);
