package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.alvafen.domain.SceneMember;
import com.google.common.base.Function;

/**
 * Function class for use with Guava collection functional methods
 */
public class SceneMemberTransformFunction<T extends OperableItem> implements Function<SceneMember, T> {

    /**
     * Maps each scene member to its operable item; a null member throws here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T apply(SceneMember sceneMember) {
        return (T) sceneMember.getOperableItem();
    }
}
