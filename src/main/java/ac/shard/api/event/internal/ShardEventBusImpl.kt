package ac.shard.api.event.internal

import ac.shard.api.event.ShardCancellableEvent
import ac.shard.api.event.ShardEvent
import ac.shard.api.event.ShardEventBus
import ac.shard.api.event.ShardEventListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

internal class ShardEventBusImpl : ShardEventBus {
    /**
     * Arrays are sorted by descending priority and only ever replaced whole.
     */
    private val listenerMap = ConcurrentHashMap<Class<out ShardEvent>, AtomicReference<Array<ListenerEntry>>>()
    private val contextListeners = ConcurrentHashMap<Any, MutableSet<ListenerEntry>>()

    override fun post(event: ShardEvent) {
        var currentType: Class<*>? = event.javaClass

        // Walks the superclass chain, so supertype listeners also get the event, always after
        // every listener of the more specific type, whatever their priority. Interfaces are
        // skipped, and the walk stops at the first non-ShardEvent class.
        while (currentType != null && ShardEvent::class.java.isAssignableFrom(currentType)) {
            val listenerArrayRef = listenerMap[currentType]

            if (listenerArrayRef != null) {
                // One snapshot per type; changes made during dispatch apply from the next post.
                val listenerArray = listenerArrayRef.get()
                // Cancellation is checked again for each listener. A listener that cancels hides
                // the event from later ones here and on supertypes, unless they set
                // ignoreCancelled.
                for (entry in listenerArray) {
                    // If event is ShardCancellableEvent, check if cancelled and should ignore
                    if (
                        event is ShardCancellableEvent
                        && event.cancelled
                        && !entry.ignoreCancelled
                    ) continue

                    // Any Throwable is printed and swallowed so the remaining listeners still run.
                    try {
                        entry.listener.handle(event)
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            }

            currentType = currentType.superclass
        }

    }


    override fun <T : ShardEvent> subscribe(
        pluginContext: Any,
        eventType: Class<T>,
        listener: ShardEventListener<T>,
    ) {
        // By default, use 0 priority and respect Cancelled events
        subscribe(pluginContext, eventType, listener, 0, false)
    }

    override fun <T: ShardEvent> subscribe(
        pluginContext: Any,
        eventType: Class<T>,
        listener: ShardEventListener<T>,
        priority: Int,
        ignoreCancelled: Boolean
    ) {
        // The listener only receives events of eventType or its subclasses,
        // so this cast operation is safe
        @Suppress("UNCHECKED_CAST") val shardEventListener =
            listener as ShardEventListener<ShardEvent>
        val listenerEntry = ListenerEntry(pluginContext, shardEventListener, priority, ignoreCancelled)
        addListener(eventType, listenerEntry)
        contextListeners.compute(pluginContext) { _, existing ->
            (existing ?: ConcurrentHashMap.newKeySet()).apply {
                add(listenerEntry)
            }
        }
    }

    override fun unregisterListener(
        pluginContext: Any,
        listener: ShardEventListener<*>
    ) {
        val listeners = contextListeners[pluginContext]?: return
        // Matches by identity. The set fixes what to remove before any array changes.
        val toRemove = listeners.filter { it.listener === listener }.toSet()

        if (toRemove.isEmpty()) return

        for((eventType, listenerArrayRef) in listenerMap) {
            removeListeners(eventType, listenerArrayRef) { entry ->
                entry in toRemove
            }
        }
        listeners.removeAll(toRemove)
    }

    override fun unregisterAll(
        pluginContext: Any,
    ) {
        val listeners = contextListeners.remove(pluginContext) ?: return
        for((eventType, listenerArrayRef) in listenerMap) {
            removeListeners(eventType, listenerArrayRef) { entry ->
                entry in listeners
            }
        }
    }

    private fun addListener(
        eventType: Class<out ShardEvent>,
        newListener: ListenerEntry,
    ) {
        // Runs under the map's lock for this type, so a removal of its entry can't drop this add.
        listenerMap.compute(eventType) { _, existing ->
            val ref = existing ?: AtomicReference(arrayOf())

            // Copy-on-write. If another thread swapped the array first, the CAS fails and the loop
            // retries on the new array.
            while (true) {
                val oldArray = ref.get()
                val insertionPoint = oldArray.binarySearch(newListener, { a, b ->
                    // Sort numerically in descending order
                    b.priority.compareTo(a.priority)
                })

                // Equal priorities go after the last entry with that priority, which keeps
                // subscription order. Example: for [5, 3, 3, 1] plus a new 3, the search may hit index
                // 1 or 2, the scan ends at 2, and the result is [5, 3, 3, new 3, 1].
                val insertIndex = if (insertionPoint < 0) {
                    -(insertionPoint + 1)
                } else {
                    // Move to the end of elements with the same priority
                    // O(N), but it's only being done once when subscribe
                    var p = insertionPoint
                    while (p < oldArray.size - 1 && oldArray[p + 1].priority == newListener.priority) {
                        p++
                    }
                    p + 1
                }

                // create new array 1 size larger than old array
                val newArray = arrayOfNulls<ListenerEntry>(oldArray.size + 1)

                // 1. copy elements before insertion point, i.e. index 0 to insertionPoint-1
                System.arraycopy(oldArray, 0, newArray, 0, insertIndex)
                // 2. insert new element
                newArray[insertIndex] = newListener
                // 3. copy remaining elements to the new array
                System.arraycopy(oldArray, insertIndex, newArray, insertIndex + 1, oldArray.size - insertIndex)

                // Type correct, every slot has been filled
                @Suppress("UNCHECKED_CAST")
                val castArray = newArray as Array<ListenerEntry>
                // Atomically replace
                if (ref.compareAndSet(oldArray, castArray)) {
                    break
                }
            }
            ref
        }
    }

    private fun removeListeners(
        eventType: Class<out ShardEvent>,
        ref: AtomicReference<Array<ListenerEntry>>,
        filter: (ListenerEntry) -> Boolean,
    ) {
        while (true) {
            val oldArray = ref.get()
            var remaining = 0
            for (entry in oldArray) {
                if (!filter(entry)) {
                    remaining++
                }
            }
            // Nothing matches, so no new array is built.
            if (remaining == oldArray.size) {
                return
            }

            val newArray = arrayOfNulls<ListenerEntry>(remaining)
            var index = 0
            for (entry in oldArray) {
                if (!filter(entry)) {
                    newArray[index++] = entry
                }
            }
            @Suppress("UNCHECKED_CAST")
            val castedArray = newArray as Array<ListenerEntry>

            if (ref.compareAndSet(oldArray, castedArray)) {
                // The event type is dropped once its last listener is gone, unless one was added
                // since.
                if (castedArray.isEmpty()) {
                    listenerMap.computeIfPresent(eventType) { _, current -> current.takeIf { it.get().isNotEmpty() } }
                }
                return
            }
        }
    }

    /**
     * Equality is structural, so identical subscriptions are equal. The context set keeps one, and
     * a removal drops every copy from the arrays.
     */
    private data class ListenerEntry(
        val pluginContext: Any,
        val listener: ShardEventListener<ShardEvent>,
        val priority: Int,
        val ignoreCancelled: Boolean,
    )
}
