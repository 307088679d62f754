-- Tables of the module; made when absent.
CREATE TABLE IF NOT EXISTS cc_params_tab (
  group_code VARCHAR2(32), param_code VARCHAR2(32), group_name VARCHAR2(64), param_value VARCHAR2(256),
  param_name VARCHAR2(64), param_memo VARCHAR2(256), param_sts VARCHAR2(16), begin_time DATE, end_time DATE);
CREATE TABLE IF NOT EXISTS cc_error_info (
  error_num NUMBER(10), error_cat VARCHAR2(64), lang_type VARCHAR2(16), error_lev VARCHAR2(16),
  error_for_user VARCHAR2(512), error_for_tech VARCHAR2(512), handle_method VARCHAR2(512));
CREATE TABLE IF NOT EXISTS cc_hlr_info (
  code VARCHAR2(16) PRIMARY KEY, province VARCHAR2(32), area_name VARCHAR2(32), area_code VARCHAR2(8),
  remark VARCHAR2(128));
CREATE TABLE IF NOT EXISTS cc_service_info (
  service_name VARCHAR2(64) PRIMARY KEY, pool_name VARCHAR2(64), extern_name VARCHAR2(64),
  extern_key VARCHAR2(64), extern_function_id VARCHAR2(64));
CREATE TABLE IF NOT EXISTS cc_service_input (
  service_name VARCHAR2(64), seq NUMBER(4), code VARCHAR2(64), input_type VARCHAR2(16),
  child_input VARCHAR2(64), PRIMARY KEY (service_name, seq));
CREATE TABLE IF NOT EXISTS cc_service_result (
  service_name VARCHAR2(64), seq NUMBER(4), code VARCHAR2(64), result_type VARCHAR2(16),
  child_result VARCHAR2(64), PRIMARY KEY (service_name, seq));
CREATE SEQUENCE IF NOT EXISTS SEQ_RESMGR_REQUEST_SEQ;

-- The TongEasy service ModifySimInfo (tongcall/test/TestTong), when absent.
INSERT INTO cc_service_info (service_name, pool_name, extern_name, extern_function_id)
  SELECT 'ModifySimInfo', 'tong_resmgr', 'RES_ModifySimInfo', '13012113' FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM cc_service_info WHERE service_name = 'ModifySimInfo');
INSERT INTO cc_service_input (service_name, seq, code)
  SELECT 'ModifySimInfo', v.seq, v.code FROM (VALUES (1, 'home_city'), (2, 'iccid'), (3, 'imsi'),
    (4, 'res_status'), (5, 'pin1'), (6, 'puk1'), (7, 'pin2'), (8, 'puk2')) v(seq, code)
  WHERE NOT EXISTS (SELECT 1 FROM cc_service_input WHERE service_name = 'ModifySimInfo');
