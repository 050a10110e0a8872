-- Metadata tables and columns that EMRCluster and Createcluster use (MariaDB)
CREATE TABLE IF NOT EXISTS bdi_tbl_34 (        -- tasks
  bdi_attrib_560 INT PRIMARY KEY,              -- task id
  bdi_attrib_562 TEXT,                         -- inputs (JSON)
  bdi_attrib_564 INT,                          -- process id
  bdi_attrib_565 VARCHAR(30),                  -- run date
  bdi_attrib_569 INT,                          -- status
  bdi_attrib_571 VARCHAR(64)                   -- cluster id
);
CREATE TABLE IF NOT EXISTS bdi_tbl_45 (        -- process steps
  bdi_attrib_938 INT,                          -- process id
  bdi_attrib_939 VARCHAR(255),                 -- step name
  bdi_attrib_1012 INT                          -- execution platform
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1019 (      -- execution platforms
  bdi_attrib_170 INT PRIMARY KEY,
  bdi_attrib_173 VARCHAR(255),                 -- purpose
  bdi_attrib_174 VARCHAR(255),                 -- provider
  bdi_attrib_177 VARCHAR(255)                  -- scalability
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1018 (      -- platform connections
  bdi_attrib_170 INT,
  bdi_attrib_212 VARCHAR(255),                 -- key pair file
  bdi_attrib_3000 TEXT                         -- connection parameters (encrypted)
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1020 (      -- platform storage
  bdi_attrib_170 INT,
  bdi_attrib_224 TEXT,                         -- storage credentials (encrypted)
  bdi_attrib_805 VARCHAR(30)                   -- storage type
);
CREATE TABLE IF NOT EXISTS task_step_log (     -- lines of the jdbc loggers
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_id INT,
  attempt_no INT,
  step INT,
  step_name VARCHAR(255),
  error TEXT,
  done INT,
  error_code INT,
  error_flag INT,
  logged_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
