/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.model;

/** The values of a record, in the order of its topic's schema. */
public class TupleRecordData {
    private final Object[] values;

    public TupleRecordData(Object[] values) {
        this.values = values;
    }

    public Object getField(int index) {
        return values[index];
    }
}
