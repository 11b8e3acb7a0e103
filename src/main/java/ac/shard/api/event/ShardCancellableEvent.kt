/*
 * Adds a mutable cancel flag that the bus checks before each later listener.
 */
package ac.shard.api.event

/**
 * An event that a listener can cancel. A cancelled event is hidden from later listeners, unless
 * they set ignoreCancelled.
 */
abstract class ShardCancellableEvent : ShardEvent() {
    var cancelled: Boolean = false
}
