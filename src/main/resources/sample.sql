-- A small sample task for EMRCluster 1 1 INFO: process 1 runs on platform 1 (AWS EMR, stand-in in stubs/).
-- The encrypted fields were made with Decrypt.encrypt from
-- {"access_key":"SAMPLEACCESSKEY","secret_key":"sample-secret","region":"us-east-1"} and
-- {"bucket":"edm-sample/","directory":"jars/"}.
REPLACE INTO bdi_tbl_1019 VALUES (1, 'batch', 'AWS', 'EMR');
DELETE FROM bdi_tbl_1018 WHERE bdi_attrib_170 = 1;
INSERT INTO bdi_tbl_1018 VALUES (1, 'edm-sample-key.pem',
  'azY7ANAPW0+7ydHO0xAsXlZeMJ/a752V4qyc3AjNKVg7eHqT+RpieKXsUGRGzcRvqWDWGcQ0vOXEnI4W5EhUuNi1YF2EuVVd6n8w8cycqkpaSouSmNfRv5EGwC1nvrwdinDqH4z6ZJ8hbVWW3hw=');
DELETE FROM bdi_tbl_1020 WHERE bdi_attrib_170 = 1;
INSERT INTO bdi_tbl_1020 VALUES (1, 'P2QfgAOnZoQY8TM912S9XHm+wauflGUv/tB9vAUEJVkeHbJHzxuoY1wcUfooMVWw2qrowe7783tPQr9b2vdtc3HYCCljeB+z', 'S3');
DELETE FROM bdi_tbl_45 WHERE bdi_attrib_938 = 1;
INSERT INTO bdi_tbl_45 VALUES (1, 'Run word count', 1);
REPLACE INTO bdi_tbl_34 VALUES (1,
  '{"prog_type":"java","rqd_hive_flg":"1","main":{"jar_nm":"s3://edm-sample/jars/wordcount.jar","input":"s3://edm-sample/in/a||s3://edm-sample/in/b","output":"s3://edm-sample/out/a,s3://edm-sample/out/b","input_param":"-lines||1000"}}',
  1, '2026-12-17', 0, NULL);
