/*
 * Declares the bus contract: plugins subscribe listeners under an opaque context object, and a
 * post delivers along the event's type chain, ordered by priority. Listeners can be removed one at
 * a time or per context. Instances come only from the companion factory, and each has its own
 * listener set.
 */
package ac.shard.api.event

import ac.shard.api.event.internal.ShardEventBusImpl

/**
 * Delivers posted events to the listeners that plugins subscribe under their plugin context.
 */
interface ShardEventBus {
    /**
     * Delivers before returning. A listener's thrown exception or Error is printed to standard
     * error, and the remaining listeners still run.
     */
    fun post(event: ShardEvent)

    /** Subscribes with priority 0, respecting cancelled events. */
    fun <T : ShardEvent> subscribe(pluginContext: Any, eventType: Class<T>, listener: ShardEventListener<T>)

    /** Higher priorities run first, equal ones in subscription order. */
    fun <T : ShardEvent> subscribe(
        pluginContext: Any,
        eventType: Class<T>,
        listener: ShardEventListener<T>,
        priority: Int,
        ignoreCancelled: Boolean,
    )

    /** Removes every subscription of this listener instance under this context. */
    fun unregisterListener(pluginContext: Any, listener: ShardEventListener<*>)

    /** Removes all of this context's listeners. */
    fun unregisterAll(pluginContext: Any)

    companion object {
        // Each call returns a new bus that shares no listeners with any other bus.
        fun create(): ShardEventBus = ShardEventBusImpl()
    }
}
