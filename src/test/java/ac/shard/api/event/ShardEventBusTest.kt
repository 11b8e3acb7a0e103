/*
 * Pins down the bus behaviour with recording listeners. Each test subscribes lambdas that append a
 * name to a shared log, posts an event, and compares the log with the expected delivery order.
 * Parent, Child and Other give a two-level chain plus an unrelated branch under ShardEvent. Each
 * test method gets a fresh bus and log, because JUnit Jupiter creates a new instance per test
 * method.
 */
package ac.shard.api.event

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread

open class Parent : ShardCancellableEvent()
class Child : Parent()
class Other : ShardEvent()

class ShardEventBusTest {
    private val bus = ShardEventBus.create()
    private val log = mutableListOf<String>()
    private val ctxA = Any()
    private val ctxB = Any()

    /**
     * Builds a new listener instance on every call, so two rec calls with the same name are
     * distinct listeners for unregisterListener.
     */
    private fun <T : ShardEvent> rec(name: String) = ShardEventListener<T> { log += name }

    /**
     * Clears the log first so the result holds only what this post delivered. The copy keeps later
     * clears from changing the returned list.
     */
    private fun posting(event: ShardEvent): List<String> {
        log.clear()
        bus.post(event)
        return log.toList()
    }

    @Test
    fun `create gives a working bus that shares no listeners`() {
        val other = ShardEventBus.create()
        bus.subscribe(ctxA, Parent::class.java, rec("a"))
        other.post(Parent())
        // Posting on the other bus must leave this log empty.
        assertEquals(listOf<String>(), log)
        assertEquals(listOf("a"), posting(Parent()))
    }

    @Test
    fun `post reaches the type, then its supertypes, and no other type`() {
        bus.subscribe(ctxA, ShardEvent::class.java, rec("any"), 100, false)
        bus.subscribe(ctxA, Parent::class.java, rec("parent"), 50, false)
        bus.subscribe(ctxA, Child::class.java, rec("child"), -5, false)
        bus.subscribe(ctxA, Other::class.java, rec("other"))
        // Type order outranks priority here: Child's -5 listener runs before Parent's 50 and
        // ShardEvent's 100. The walk goes from the concrete class upward, and priority sorts only
        // within one type.
        assertEquals(listOf("child", "parent", "any"), posting(Child()))
        assertEquals(listOf("parent", "any"), posting(Parent()))
        // Other shares only ShardEvent with Parent and Child, so the Parent and Child listeners
        // stay silent.
        assertEquals(listOf("other", "any"), posting(Other()))
    }

    @Test
    fun `higher priority first, equal ones in subscription order`() {
        bus.subscribe(ctxA, Parent::class.java, rec("3a"), 3, false)
        bus.subscribe(ctxA, Parent::class.java, rec("1"), 1, false)
        bus.subscribe(ctxA, Parent::class.java, rec("5"), 5, false)
        bus.subscribe(ctxA, Parent::class.java, rec("3b"), 3, false)
        bus.subscribe(ctxA, Parent::class.java, rec("0"))
        bus.subscribe(ctxB, Parent::class.java, rec("3c"), 3, false)
        // Equal priorities keep subscription order even across contexts: 3c, subscribed last under
        // ctxB, follows 3a and 3b.
        assertEquals(listOf("5", "3a", "3b", "3c", "1", "0"), posting(Parent()))
    }

    @Test
    fun `a cancelled event reaches only listeners that ignore cancellation`() {
        bus.subscribe(ctxA, Child::class.java, rec("before"), 10, false)
        bus.subscribe(ctxA, Child::class.java, { it.cancelled = true; log += "cancel" }, 5, false)
        bus.subscribe(ctxA, Child::class.java, rec("skipped"))
        bus.subscribe(ctxA, Child::class.java, rec("ignores"), -1, true)
        bus.subscribe(ctxA, Parent::class.java, rec("parent skipped"), 100, false)
        bus.subscribe(ctxA, ShardEvent::class.java, rec("any ignores"), 0, true)
        // Trace: before (10) runs, cancel (5) sets the flag, skipped (0) is passed over and
        // ignores (-1) runs. Moving up to Parent, the priority-100 listener is also skipped
        // despite its high priority. The ShardEvent listener runs because it ignores cancellation.
        assertEquals(listOf("before", "cancel", "ignores", "any ignores"), posting(Child()))
        // An event cancelled before posting skips even the first listener.
        assertEquals(listOf("ignores", "any ignores"), posting(Child().apply { cancelled = true }))
    }

    @Test
    fun `a throwing listener is printed and the others still run`() {
        bus.subscribe(ctxA, Parent::class.java, { throw IllegalStateException("exception thrown") }, 2, false)
        bus.subscribe(ctxA, Parent::class.java, { throw Error("error thrown") }, 1, false)
        bus.subscribe(ctxA, Parent::class.java, rec("after"))
        val err = ByteArrayOutputStream()
        val stderr = System.err
        // Captures standard error with autoflush so the printed throwables can be searched. The
        // finally block restores the real stream even if the assertion fails.
        System.setErr(PrintStream(err, true))
        try {
            // Both an Exception and an Error are caught, so after still runs.
            assertEquals(listOf("after"), posting(Parent()))
        } finally {
            System.setErr(stderr)
        }
        assertTrue("exception thrown" in err.toString() && "error thrown" in err.toString())
    }

    @Test
    fun `unregisterListener stops that listener under that context only`() {
        val listener = rec<Parent>("listener")
        bus.subscribe(ctxA, Parent::class.java, listener)
        // The same instance, subscribed twice under ctxA and once under ctxB, makes three separate
        // subscriptions.
        bus.subscribe(ctxA, Parent::class.java, listener, 1, false)
        bus.subscribe(ctxB, Parent::class.java, listener, -1, false)
        bus.subscribe(ctxA, Parent::class.java, rec("kept"), -2, false)
        // Neither an unknown context nor an unsubscribed instance removes anything.
        bus.unregisterListener(Any(), listener)
        bus.unregisterListener(ctxA, rec<Parent>("never subscribed"))
        // Child reaches these Parent listeners through the supertype walk, sorted by priority 1,
        // 0, -1 and -2.
        assertEquals(listOf("listener", "listener", "listener", "kept"), posting(Child()))
        bus.unregisterListener(ctxA, listener)
        // Both ctxA subscriptions go at once, and ctxB's -1 copy remains.
        assertEquals(listOf("listener", "kept"), posting(Child()))

        // Removing a type's last listener while another subscribes to that type keeps the new one.
        val last = rec<Other>("last")
        // The barrier releases both threads together so the unregister and the subscribe overlap.
        // Two thousand rounds on fresh buses give the race many chances to show.
        val start = CyclicBarrier(2)
        repeat(2000) {
            val raced = ShardEventBus.create()
            raced.subscribe(ctxA, Other::class.java, last)
            val remover = thread { start.await(); raced.unregisterListener(ctxA, last) }
            start.await()
            raced.subscribe(ctxB, Other::class.java, rec("new"))
            remover.join()
            log.clear()
            raced.post(Other())
            // A lost new listener would leave the log empty, and the round number names the
            // failing iteration.
            assertEquals(listOf("new"), log, "round $it")
        }
    }

    @Test
    fun `unregisterAll stops every listener of the context, which can subscribe again`() {
        bus.subscribe(ctxA, Parent::class.java, rec("a parent"))
        bus.subscribe(ctxA, Other::class.java, rec("a other"))
        bus.subscribe(ctxB, Parent::class.java, rec("b parent"))
        bus.unregisterAll(ctxA)
        // An unknown context is a no-op.
        bus.unregisterAll(Any())
        assertEquals(listOf("b parent"), posting(Parent()))
        // ctxA's Other listener is gone and nothing else listens for Other.
        assertEquals(listOf<String>(), posting(Other()))
        // unregisterAll leaves the context usable for new subscriptions.
        bus.subscribe(ctxA, Other::class.java, rec("a again"))
        assertEquals(listOf("a again"), posting(Other()))
    }
}
