/*
 * Stand-in for the entity store library's job processor: jobs run on one background thread after
 * their delay.
 */
package jetbrains.exodus.core.execution

import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import mu.KLogging

abstract class Job {
    abstract fun execute()
}

open class JobProcessorAdapter {
    companion object : KLogging()

    private val waiting = Collections.synchronizedSet(HashSet<Job>())
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "jobs").apply { isDaemon = true } }

    /** Runs the job after the delay; a job equal to one still waiting is dropped. */
    fun queueIn(job: Job, millis: Long): Boolean {
        if (!waiting.add(job)) {
            return false
        }
        executor.schedule({
            waiting.remove(job)
            try {
                job.execute()
            } catch (e: Throwable) {
                logger.error(e) { "Job $job failed" }
            }
        }, millis, TimeUnit.MILLISECONDS)
        return true
    }
}
