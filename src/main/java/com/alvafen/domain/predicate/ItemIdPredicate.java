/*
 * Guava predicate that accepts an item only when it is non-null and its avi id equals the id given
 * at construction.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.Item;
import com.google.common.base.Predicate;

/**
 * Matches the items with the given avi id.
 */
public class ItemIdPredicate implements Predicate<Item> {

    private final long aviId;

    public ItemIdPredicate(long aviId) {
        this.aviId = aviId;
    }

    @Override
    public boolean apply(Item input) {
        return input != null && input.getAviId() == aviId;
    }
}
