/*
 * Builds a new RoomLocalNotificationsRepository_ per getInstance_ call, sets its context field and
 * runs afterInject; rebind repeats both for a new context.
 */
package com.alvafen.persistence;

import android.content.Context;

public final class RoomLocalNotificationsRepository_
    extends RoomLocalNotificationsRepository
{

    private Context context_;

    private RoomLocalNotificationsRepository_(Context context) {
        context_ = context;
        init_();
    }

    public static RoomLocalNotificationsRepository_ getInstance_(Context context) {
        return new RoomLocalNotificationsRepository_(context);
    }

    private void init_() {
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
