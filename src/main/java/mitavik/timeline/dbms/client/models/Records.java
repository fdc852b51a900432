/*
 * Pairs one CSV batch's bytes with its row count, which leaves out the header line; the array is
 * stored and returned as given.
 */
package mitavik.timeline.dbms.client.models;

/**
 * One batch of rows as a CSV file.
 */
public class Records {
    final private byte[] data;
    final private long numberOfRecords;

    public Records(byte[] data, long numberOfRecords) {
        this.data = data;
        this.numberOfRecords = numberOfRecords;
    }

    public byte[] getData() {
        return data;
    }

    public long getNumberOfRecords() {
        return numberOfRecords;
    }
}
