package com.alvafen.app.settings.event

import com.alvafen.rest.PushChanges

/**
 * Posted when the server sync applied a change ([action]) to the item [deviceId].
 */
class ItemUpdatedEvent(val action: PushChanges.ChangesAction, val deviceId: Long)
