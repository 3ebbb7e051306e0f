/*
 * Guava Function mapping each Entity to the Long returned by its getAviId, for collection
 * transforms.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.Entity;
import com.google.common.base.Function;

public class EntityTransformToIdFunction implements Function<Entity, Long> {

    @Override
    public Long apply(Entity entity) {
        return entity.getAviId();
    }
}
