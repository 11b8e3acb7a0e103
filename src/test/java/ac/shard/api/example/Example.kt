/*
 * Runs a two-plugin scenario that prints each post and which listeners received it. It shows
 * priority order, supertype delivery, cancellation, a throwing listener and both kinds of
 * unregistering. Plain strings serve as plugin contexts, and Whisper extends Message so Message
 * listeners also see whispers.
 */
package ac.shard.api.example

import ac.shard.api.event.ShardCancellableEvent
import ac.shard.api.event.ShardEvent
import ac.shard.api.event.ShardEventBus
import ac.shard.api.event.ShardEventListener

open class Message(val text: String) : ShardCancellableEvent()
class Whisper(text: String) : Message(text)
class Tick : ShardEvent()

fun main() {
    val bus = ShardEventBus.create()
    val chat = "chat plugin"
    val audit = "audit plugin"
    fun describe(event: ShardEvent) = event.javaClass.simpleName + if (event is Message) "(${event.text})" else ""
    fun <T : ShardEvent> show(name: String) = ShardEventListener<T> { println("  $name got ${describe(it)}") }
    fun post(event: ShardEvent) {
        println("post ${describe(event)}")
        bus.post(event)
    }

    val display = show<Message>("chat display, priority 0")
    bus.subscribe(chat, Message::class.java, display)
    bus.subscribe(chat, Message::class.java, {
        println("  chat filter, priority 10 got ${describe(it)}")
        // Cancelling here at priority 10 hides a spam message from the display at 0, but not from
        // the audit listener, which ignores cancellation.
        if (it.text == "spam") it.cancelled = true
    }, 10, false)
    /**
     * For a Whisper, this runs before the Message listeners despite its low priority.
     */
    bus.subscribe(chat, Whisper::class.java, show("chat whispers, priority -5"), -5, false)
    /**
     * The exception is printed to standard error, and audit clock still receives the Tick.
     */
    bus.subscribe(chat, Tick::class.java, { throw IllegalStateException("chat clock is broken") })
    bus.subscribe(audit, Message::class.java, show("audit, priority -10, ignoreCancelled"), -10, true)
    bus.subscribe(audit, Tick::class.java, show("audit clock"))

    post(Message("hello"))
    post(Whisper("psst"))
    post(Message("spam"))
    post(Tick())
    println("unregisterListener(chat, chat display)")
    bus.unregisterListener(chat, display)
    post(Message("bye"))
    println("unregisterAll(chat)")
    /**
     * After this, Whisper("bye") reaches only the audit listener and Tick reaches only audit
     * clock.
     */
    bus.unregisterAll(chat)
    post(Whisper("bye"))
    post(Tick())
}
