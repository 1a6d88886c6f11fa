package com.telsalix.hops.log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents one entry in a P4D structured log.
 */
public class StructuredLogEntry  {

    private static final Logger LOGGER = LogManager.getLogger(StructuredLogEntry.class);

    private Map<StructuredLogEntryField, String> fieldValues;

    /**
     * Constructor for use by parser to create an entry.
     *  
     * @param type The type whose fields the data is mapped to, in order.
     * @param data The raw field values of the log record.
     * @throws StructuredLogException if the number of values does not match the type's fields.
     */
    StructuredLogEntry(StructuredLogEntryType type, String[] data) throws StructuredLogException {
        // The parser splits with limit -1, so trailing empty columns count towards this length.
        if (type.getFields().size() != data.length) {
            throw new StructuredLogException("Number of fields in type does not match data");
        }

        LOGGER.debug("Creating log entry with data [{}] ", Arrays.toString(data));

        int fieldPosition = 0;
        fieldValues = new HashMap<>();
        for (StructuredLogEntryField field : type.getFields()) {
            // Values map by position. For auth, data[5] becomes f_user.
            fieldValues.put(field, data[fieldPosition++]);
        }
    }
    
    public String getFieldValue(StructuredLogEntryField field) {
        // Returns null for a field that is not part of this entry's type.
        return fieldValues.get(field);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
