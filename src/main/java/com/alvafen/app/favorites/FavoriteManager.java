package com.alvafen.app.favorites;

import com.alvafen.domain.Favorite;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * The favourites of a location: a list of item ids with their positions (1 is the first).
 */
@EBean(scope = EBean.Scope.Singleton)
public class FavoriteManager {

    /**
     * Adds the item at the end of the favourites and returns its position, or the position it
     * already has. 0 when there is no location.
     */
    public synchronized int addFavorite(Location location, OperableItem item) {
        if (location == null || item == null) {
            return 0;
        }
        List<Favorite> favorites = location.getFavorites();
        int last = 0;
        for (Favorite favorite : favorites) {
            if (favorite.getAviId() == item.getAviId()) {
                return favorite.getPosition();
            }
            last = Math.max(last, favorite.getPosition());
        }
        int position = last + 1;
        favorites.add(new Favorite(position, item.getAviId()));
        return position;
    }

    /**
     * Adds (or moves) a favourite as the server sends it.
     */
    public synchronized void addFavorite(Location location, Favorite favorite) {
        if (location == null || favorite == null) {
            return;
        }
        removeFavorite(location, favorite);
        location.getFavorites().add(favorite);
    }

    public synchronized void removeFavorite(Location location, OperableItem item) {
        if (item == null) {
            return;
        }
        removeFavorite(location, new Favorite(item.getAviId()));
    }

    /**
     * Removes the favourite of the same item, whatever its position.
     */
    public synchronized void removeFavorite(Location location, Favorite favorite) {
        if (location == null || favorite == null) {
            return;
        }
        Iterator<Favorite> iterator = location.getFavorites().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getAviId() == favorite.getAviId()) {
                iterator.remove();
            }
        }
    }

    public synchronized Boolean isFavorite(Location location, long aviId) {
        if (location == null) {
            return false;
        }
        for (Favorite favorite : location.getFavorites()) {
            if (favorite.getAviId() == aviId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The location's favourite items in their order; favourites whose item is gone are left out.
     */
    public synchronized Collection<OperableItem> getFavoriteOperableItems(Location location) {
        List<OperableItem> items = new ArrayList<>();
        if (location == null) {
            return items;
        }
        for (Favorite favorite : location.getFavorites()) {
            Optional<OperableItem> item = location.findOperableItem(favorite.getAviId());
            if (item.isPresent()) {
                items.add(item.get());
            }
        }
        return items;
    }
}
