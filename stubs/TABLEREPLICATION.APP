-- Stand-in for the module that replicates a query table to the partner server of a high-availability
-- pair (outside this code), which QueryTableReplication references for each replicated table when the
-- configuration enables high availability. It has the interface that QueryTableReplication wires: the
-- table's changes come in on DeltaStream, the table itself is the input table ReplicatedTable, and the
-- REPL_* parameters and those of <table-replication> are its parameters. No partner is reachable: each
-- change is sent, in the order received, on the output stream Replicated.
IMPORT * FROM "${REPL_IMPORT_FILE}";
CREATE INPUT STREAM DeltaStream (operation string, tableModifyCount long, old ReplicatedTableSchema, new ReplicatedTableSchema);
CREATE INPUT TABLE ReplicatedTable ReplicatedTableInterface;
CREATE OUTPUT STREAM Replicated;
SELECT * FROM DeltaStream INTO Replicated;
