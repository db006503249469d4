/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.model;

import java.util.List;

/** The field names of a topic's records. */
public class RecordSchema {
    private final List<String> fieldNames;

    public RecordSchema(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** The index of the field, -1 when the topic has none of that name. */
    public int getFieldIndex(String name) {
        return fieldNames.indexOf(name);
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }
}
