/*
 * Builds an OperableItemRepository whose session and favoriteManager fields are looked up from a
 * Context; each getInstance_ call makes a new object rather than reusing one.
 */
package com.alvafen.app.settings.repository;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.favorites.FavoriteManager_;

public final class OperableItemRepository_
        extends OperableItemRepository {

    private Context appContext;

    private OperableItemRepository_(Context context) {
        appContext = context;
        init_();
    }

    public static OperableItemRepository_ getInstance_(Context context) {
        return new OperableItemRepository_(context);
    }

    private void init_() {
        session = AviOnSession_.getInstance_(appContext);
        favoriteManager = FavoriteManager_.getInstance_(appContext);
    }

    /**
     * Replaces the stored Context and looks both fields up again with it.
     */
    public void rebind(Context context) {
        appContext = context;
        init_();
    }

}
