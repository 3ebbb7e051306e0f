package com.alvafen.domain.function;

import com.alvafen.domain.Item;
import com.google.common.base.Function;

/**
 * Function class for use with Guava collection functional methods
 */
public class ItemTransformFunction<T extends Item> implements Function<Item, T> {

    @Override
    public T apply(Item item) {
        // Unchecked cast: an item of the wrong subtype fails only later, where T is used.
        return (T) item;
    }
}
