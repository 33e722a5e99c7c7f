-- Tables of the engine's two Hibernate mappings (InstanceInfo.hbm.xml and WfInstance.hbm.xml, which
-- JavaTranslator writes into a generated project's conf/). MariaDB / MySQL; the ids are identity columns.
CREATE TABLE IF NOT EXISTS InstanceInfo (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  instanceId BIGINT NOT NULL,
  taskId VARCHAR(255) NOT NULL,
  workflowName VARCHAR(255),
  varName VARCHAR(255),
  Varvalue INT
);

CREATE TABLE IF NOT EXISTS WfInstance (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  status INT,
  narrative VARCHAR(255),
  createdBy VARCHAR(255),
  workflowName VARCHAR(255)
);
