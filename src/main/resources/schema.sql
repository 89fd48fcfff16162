CREATE TABLE IF NOT EXISTS t_fcs_risk_log (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_fcs_riskbill_log (
    fid BIGINT PRIMARY KEY,
    frisklogid BIGINT
);

CREATE TABLE IF NOT EXISTS t_fcs_riskscreen_log (
    fid BIGINT PRIMARY KEY,
    frisklogid BIGINT
);
