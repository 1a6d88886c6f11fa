/*
 * Names of structured log columns, listed per record type in column order.
 */
package com.telsalix.hops.log;

public enum StructuredLogEntryField {
    f_eventtype,
    f_timestamp,
    f_timestamp2,
    f_date,
    f_pid,
    f_user,
    f_host,
    f_method,
    f_result,
    f_reason,
    f_cmdno,
    f_client,
    f_func,
    f_prog,
    f_version,
    f_args;
}
