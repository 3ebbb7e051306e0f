/*
 * Fan speed gets fixed bounds of 0 and 255, so BoundedOperation clamps each set value into them:
 * 300 becomes 255 and -5 becomes 0.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;

/**
 * Fan speed, 0 (stopped) to 255.
 */
public class FanOperation extends BoundedOperation {

    public FanOperation(OperableItem operableItem) {
        super(operableItem);
    }

    @Override
    public OperationType getType() {
        return OperationType.FAN_SPEED;
    }

    @Override
    public int getMin() {
        return 0;
    }

    @Override
    public int getMax() {
        return 255;
    }
}
