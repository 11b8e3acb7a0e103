/*
 * A single-method contract, so a Kotlin lambda can serve as a listener.
 */
package ac.shard.api.event

/**
 * What a plugin subscribes: it receives posted events of its type and of the type's subclasses.
 */
fun interface ShardEventListener<T : ShardEvent> {
    fun handle(event: T)
}
