/*
 * Base for Robolectric tests that reach the stub server through Koin. Before each test it replaces
 * the CortexService with one bound to a random client key, and it stops Koin afterwards; helpers
 * wait on the main looper and record broadcasts and LiveData values.
 */
package com.lorvirix.axon.flask

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import com.lorvirix.axon.flask.environmentpicker.network.RetrofitFactory
import com.lorvirix.cortex.event.NotificationBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections
import java.util.UUID

/** Runs the real Application; each test gets its own copy of the stub server's data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest : KoinComponent {

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    open fun useOwnServerData() = useServer(app.getString(R.string.environment), "test-${UUID.randomUUID()}")

    /**
     * Overrides the Koin single, so later get calls build clients for this environment and key;
     * tests call it again mid-test to switch servers.
     */
    fun useServer(environment: String, clientKey: String) =
        loadKoinModules(module(override = true) { single { RetrofitFactory.cortexService(environment, clientKey) } })

    @After
    fun stop() = stopKoin()

    /**
     * Gives up after 600 rounds, each running 20 ms of main-looper time and then sleeping 10 ms
     * for background threads: 12 s of looper time and at least 6 s of real time.
     */
    fun await(condition: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** What the NotificationBus broadcasts from now on. */
    fun broadcasts(): MutableList<Any> = Collections.synchronizedList(mutableListOf<Any>()).also { received ->
        CoroutineScope(Dispatchers.Unconfined).launch { get<NotificationBus>().add(this) { received.add(it) } }
    }

    /**
     * The observer is never removed, so the list keeps every value delivered, starting with the
     * current one if there is one.
     */
    fun <T> LiveData<T>.record() = mutableListOf<T?>().also { values -> observeForever { values.add(it) } }
}
