USE simpler_platform;
CREATE TABLE IF NOT EXISTS PROJECT (
    id VARCHAR(36) PRIMARY KEY,
    project_name VARCHAR(100),
    user_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS ENVIRONMENT (
    id VARCHAR(36) PRIMARY KEY,
    environment_name VARCHAR(100),
    project_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS DEPLOYMENT_NETWORK (
    id VARCHAR(36) PRIMARY KEY,
    network_script TEXT,
    project_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS CONTAINER (
    id VARCHAR(36) PRIMARY KEY,
    dc_master_id VARCHAR(100),
    project_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS ENTITY (
    id VARCHAR(36) PRIMARY KEY,
    entity_name VARCHAR(100),
    is_api VARCHAR(100),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS ENTITY_COLUMN (
    id VARCHAR(36) PRIMARY KEY,
    column_name VARCHAR(100),
    column_type VARCHAR(100),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    entity_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS ENTITY_COLUMN_VALIDATION (
    id VARCHAR(36) PRIMARY KEY,
    validation VARCHAR(100),
    value VARCHAR(500),
    error_message VARCHAR(500),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    entity_id VARCHAR(100),
    column_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS ENTITY_RELATION (
    id VARCHAR(36) PRIMARY KEY,
    rel_container_id VARCHAR(100),
    rel_entity_id VARCHAR(100),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    entity_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS ENTITY_UNIQUE_COLUMNS (
    id VARCHAR(36) PRIMARY KEY,
    column_id VARCHAR(100),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    entity_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS QUERY_SCRIPT (
    id VARCHAR(36) PRIMARY KEY,
    file_name VARCHAR(100),
    content TEXT,
    code_type VARCHAR(100),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    entity_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS SAVE_SCRIPT (
    id VARCHAR(36) PRIMARY KEY,
    file_name VARCHAR(100),
    content TEXT,
    code_type VARCHAR(100),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    entity_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
CREATE TABLE IF NOT EXISTS API_SCRIPT (
    id VARCHAR(36) PRIMARY KEY,
    file_name VARCHAR(100),
    content TEXT,
    code_type VARCHAR(100),
    project_id VARCHAR(100),
    container_id VARCHAR(100),
    entity_id VARCHAR(100),
    created_on DATETIME,
    updated_on DATETIME
);
