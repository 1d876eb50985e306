-- Stand-in for the host database's own SQL functions (see hostdb/HostFunctions.java).
CREATE ALIAS IF NOT EXISTS PUBLIC.SYS_CONTEXT FOR 'hostdb.HostFunctions.sysContext';
CREATE ALIAS IF NOT EXISTS PUBLIC.EXF$INDEXOPER FOR 'hostdb.HostFunctions.collection';
CREATE ALIAS IF NOT EXISTS PUBLIC.RLM$EQUALATTR FOR 'hostdb.HostFunctions.collection';
