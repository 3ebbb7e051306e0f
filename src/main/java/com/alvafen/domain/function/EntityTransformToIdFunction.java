package com.alvafen.domain.function;

import com.alvafen.domain.Entity;
import com.google.common.base.i_2;

/**
 * Maps each entity to the id from getAviId; a null entity throws.
 */
public class EntityTransformToIdFunction implements i_2<Entity, Long> {

    @Override
    public Long apply(Entity entity) {
        return entity.getAviId();
    }
}
