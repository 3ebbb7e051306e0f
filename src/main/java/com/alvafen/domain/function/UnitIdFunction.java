package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.google.common.base.i_2;

/**
 * Maps each operable item to the id from getAviId; null throws.
 */
public class UnitIdFunction implements i_2<OperableItem, Long> {

    @Override
    public Long apply(OperableItem unit) {
        return unit.getAviId();
    }
}
