/*
 * Guava predicate that accepts an item only when it is non-null and its type tag equals the given
 * tag. A null tag matches nothing.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.Item;
import com.google.common.base.Predicate;

/**
 * Matches the items of the given type.
 */
public class ItemTagPredicate implements Predicate<Item> {

    private final Item.Tag tag;

    public ItemTagPredicate(Item.Tag tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Item input) {
        return input != null && tag != null && tag.equals(input.getTypeTag());
    }
}
