/*
 * Guava Function that returns its input unchanged, widening items of an OperableItem subtype to
 * plain OperableItem elements.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.google.common.base.Function;

public class OperableItemTransformFunction<T extends OperableItem> implements Function<T, OperableItem> {

    @Override
    public OperableItem apply(T operableItem) {
        return operableItem;
    }
}
