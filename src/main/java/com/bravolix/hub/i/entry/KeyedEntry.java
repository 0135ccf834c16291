/*
 * Wraps an Item so that its Keyed key is the item's typeCode, boxed as an Integer by getId.
 */
package com.bravolix.hub.i.entry;

import com.bravolix.hub.util.Keyed;
import com.bravolix.hub.i.slots.Item;

public abstract class KeyedEntry implements Keyed {
    public Item entry;

    public KeyedEntry(Item entry) {
        this.entry = entry;
    }

    @Override
    public Object getKey() {
        return getId();
    }

    public Integer getId() {
        return entry.typeCode;
    }
}
