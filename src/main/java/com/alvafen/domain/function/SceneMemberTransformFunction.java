package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.alvafen.domain.SceneMember;
import com.google.common.base.i_2;

/**
 * Function class for use with Guava collection functional methods
 */
public class SceneMemberTransformFunction<T extends SceneMember> implements i_2<T, OperableItem> {

    /**
     * Maps each scene member to its operable item; a null member throws here.
     */
    @Override
    public OperableItem apply(T sceneMember) {
        return sceneMember.getOperableItem();
    }
}
