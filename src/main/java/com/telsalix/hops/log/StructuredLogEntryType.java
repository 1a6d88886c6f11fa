/*
 * Maps each kind of structured log record to the code in its first column and to its ordered
 * columns. The parser keeps only lines whose first token equals getCode, and StructuredLogEntry
 * pairs the split tokens with getFields by position. A line must therefore have exactly as many
 * columns as are listed here: ten for auth and thirteen for commandstart.
 */
package com.telsalix.hops.log;

import java.util.Arrays;
import java.util.List;

public enum StructuredLogEntryType {

    auth("16", 
            StructuredLogEntryField.f_eventtype,
            StructuredLogEntryField.f_timestamp, 
            StructuredLogEntryField.f_timestamp2, 
            StructuredLogEntryField.f_date, 
            StructuredLogEntryField.f_pid, 
            StructuredLogEntryField.f_user, 
            StructuredLogEntryField.f_host, 
            StructuredLogEntryField.f_method, 
            StructuredLogEntryField.f_result, 
            StructuredLogEntryField.f_reason),
    
    commandstart("0",
            StructuredLogEntryField.f_eventtype,
            StructuredLogEntryField.f_timestamp, 
            StructuredLogEntryField.f_timestamp2, 
            StructuredLogEntryField.f_date, 
            StructuredLogEntryField.f_pid, 
            StructuredLogEntryField.f_cmdno, 
            StructuredLogEntryField.f_user, 
            StructuredLogEntryField.f_client, 
            StructuredLogEntryField.f_func, 
            StructuredLogEntryField.f_host, 
            StructuredLogEntryField.f_prog, 
            StructuredLogEntryField.f_version, 
            StructuredLogEntryField.f_args),
    /**
     * A new constant also needs a case in the parser's getLogFile, which throws for types it
     * doesn't list.
     */
    ;

    /**
     * Compared with the first comma-separated token of each log line.
     */
    private String code;
    private List<StructuredLogEntryField> fields;

    private StructuredLogEntryType(String code, StructuredLogEntryField ... fields) {
        this.code = code;
        this.fields = Arrays.asList(fields);
    }

    String getCode() {
        return code;
    }

    List<StructuredLogEntryField> getFields() {
        return fields;
    }

}
