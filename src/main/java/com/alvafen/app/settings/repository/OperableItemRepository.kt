/*
 * Finds items in the session's current location and keeps one OperableItem as the repository's
 * working item, with saving left to the session. initRepository must run before getOperableItem()
 * with no arguments, because the lateinit item throws until it is set. The locator lookups go
 * through tryFind and find. The id lookup queries the location directly. The instance registers
 * itself as a subscriber on its own EventManager when constructed.
 */
package com.alvafen.app.settings.repository

import com.alvafen.app.AviOnSession
import com.alvafen.app.favorites.FavoriteManager
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.Location
import com.alvafen.domain.OperableItem
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.google.common.base.Optional
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class OperableItemRepository : Subscriber {

    @Bean
    lateinit var favoriteManager: FavoriteManager

    lateinit var item: OperableItem

    @Bean
    protected lateinit var session: AviOnSession

    var eventManager = EventManager()
    init {
        eventManager.register(this)
    }

    fun find(locator: ItemLocator): Item? {
        val itemOptional = tryFind(locator)
        // Returns null when nothing matches, but throws ClassCastException if the matched Item is
        // not an OperableItem.
        return if (itemOptional.isPresent) itemOptional.get() as OperableItem else null
    }

    protected val currentLocation: Location
        get() = session.currentLocation

    fun getOperableItem(): OperableItem {
        return item
    }

    fun initRepository(itemLocator: ItemLocator) {
        // Throws when find returns null, since null cannot be cast to the non-null OperableItem.
        this.item = find(itemLocator) as OperableItem
    }

    protected fun tryFind(locator: ItemLocator): Optional<Item> {
        val maybe = if (this.currentLocation != null) this.currentLocation.findItem(locator) else null
        // Wraps the location lookup in a Guava Optional that is absent when no item matches the
        // locator.
        return Optional.fromNullable(maybe)
    }

    fun updateItem() {
        // Reads nothing from item: it saves whatever state the session holds.
        session.save()
    }

    fun getOperableItem(locator: ItemLocator): OperableItem {
        // Unlike find, this throws instead of returning null when the locator matches nothing.
        return find(locator) as OperableItem
    }

    fun getOperableItem(itemId: Long): OperableItem? {
        // Returns null both when the id is absent and when the item found is not operable, so
        // callers cannot tell these cases apart.
        val item = session.currentLocation.findItem(itemId).orNull()
        return if (item is OperableItem) item else null
    }
}
