/*
 * Guava Function mapping each OperableItem to the Long returned by its getAviId.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.google.common.base.Function;

public class UnitIdFunction implements Function<OperableItem, Long> {

    @Override
    public Long apply(OperableItem unit) {
        return unit.getAviId();
    }
}
