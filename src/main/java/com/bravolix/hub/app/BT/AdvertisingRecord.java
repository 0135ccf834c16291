/*
 * Splits a raw advertising payload into type-tagged records, each with a copied data array; the
 * scan listeners in this package parse payloads with it and then inspect the record types.
 */
package com.bravolix.hub.app.BT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvertisingRecord {

    public int type;
    public byte[] data;

    public AdvertisingRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public static List<AdvertisingRecord> parse(byte[] scanRecord) {
        List<AdvertisingRecord> records = new ArrayList<AdvertisingRecord>();
        int index = 0;
        int length;
        int type;
        while (index < scanRecord.length) {
            length = scanRecord[index++];
            if (length == 0) break;
            type = scanRecord[index];
            if (type == 0) break;
            // With bytes 02 01 06 at index 0, length is 2, type is 1, data is the single byte 06,
            // and index moves on to 3.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
            records.add(new AdvertisingRecord(type, data));
            index += length;
        }

        return records;
    }
}
