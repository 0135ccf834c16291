/*
 * Lets an item report the key it is stored under, as KeyedItemList uses it.
 */
package com.bravolix.hub.util;

public interface Keyed<TKey>
{
    TKey getKey();
}
