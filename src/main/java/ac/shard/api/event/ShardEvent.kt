package ac.shard.api.event

/**
 * The common supertype of every event. A post walks the event's superclass chain while the class
 * is a ShardEvent, so listeners of a supertype, up to ShardEvent itself, also get the event.
 */
abstract class ShardEvent
