/*
 * Keeps items in insertion order in a linked list and also maps each key to its item. Lookups by
 * key use the map, while iteration and positional access use the list. Every mutator changes both
 * containers together, keeping one map entry per listed item, and an item whose key is already
 * present is not added.
 */
package com.bravolix.hub.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class KeyedItemList<TKey, TItem extends Keyed<TKey>> implements Cloneable, Iterable<TItem>
{
    private LinkedList<TItem> items;
    private HashMap<TKey, TItem> index;

    @Override
    public Iterator<TItem> iterator()
    {
        return items.iterator();
    }

    public TItem getByKey(TKey key)
    {
        return index.get(key);
    }

    public TItem getAt(int idx)
    {
        // Walks the linked list, so the cost grows with idx.
        return items.get(idx);
    }

    public int size()
    {
        return items.size();
    }

    public boolean addIfAbsent(TItem item)
    {
        boolean result;
        // A null item throws NullPointerException here; addNonNull returns false for it instead.
        TKey key = item.getKey();

        if (!index.containsKey(key))
        {
            items.add(item);
            index.put(key, item);
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean addNonNull(TItem item)
    {
        boolean result;

        if (item != null)
        {
            result = addIfAbsent(item);
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean remove(Object item)
    {
        boolean result;

        // The list matches by equals, and the key is dropped only when an item was actually
        // removed.
        if (items.remove(item))
        {
            index.remove(((Keyed)item).getKey());
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public void clear()
    {
        index.clear();
        items.clear();
    }

    public KeyedItemList()
    {
        items = new LinkedList<>();
        index = new HashMap<>();
    }

    @Override
    public Object clone()
    {
        // Both containers are cloned shallowly, so the copy can gain or lose items on its own, but
        // the items themselves are shared.
        KeyedItemList<TKey,TItem> result = new KeyedItemList<>((LinkedList<TItem>) items.clone(), (HashMap<TKey,TItem>) index.clone());
        return result;
    }

    private KeyedItemList(LinkedList<TItem> items, HashMap<TKey,TItem> index)
    {
        this.items = items;
        this.index = index;
    }
}
