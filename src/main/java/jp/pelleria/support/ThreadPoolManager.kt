/*
 * Runs background tasks on one shared fixed-size thread pool and keeps a running count for each
 * PoolKey category. add raises the key's count before queuing the task. It lowers the count after
 * the task ends, even if the task throws, then reports the new count to the optional listener.
 */
package jp.pelleria.support

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolManager private constructor() {

    companion object {
        private val instance = ThreadPoolManager()

        @JvmStatic fun getInstance(): ThreadPoolManager {
            return instance
        }
    }

    enum class PoolKey {
        Init,
        Release,
        Dialog,
        Download,
        Delete
    }

    interface CompleteListener {
        fun onComplete(runningCount: Int)
    }

    private val numberOfCores = Runtime.getRuntime().availableProcessors()
    private val queue = LinkedBlockingQueue<Runnable>()
    /**
     * Core and maximum size both equal the processor count, and the queue is unbounded, so extra
     * tasks wait instead of starting new threads.
     */
    private val threadPool: ThreadPoolExecutor = ThreadPoolExecutor(numberOfCores, numberOfCores, 1, TimeUnit.SECONDS, queue)
    private val poolCountMap: HashMap<PoolKey, Int>

    init {
        val baseMap = HashMap<PoolKey, Int>()
        // Each key starts at 0, so the !! lookup in incrementPoolCountMap always finds a value.
        PoolKey.values().forEach {
            baseMap.put(it, 0)
        }
        poolCountMap = baseMap
    }

    @Synchronized private fun incrementPoolCountMap(key: PoolKey, invert: Boolean): Int {
        // With invert true it subtracts one. For example, with 2 Download tasks pending, one
        // finishing returns 1.
        val newValue = poolCountMap.get(key)!! + (if (invert) -1 else 1)
        poolCountMap.put(key, newValue)
        return newValue
    }

    fun add(key: PoolKey, runnable: Runnable, completeListener: CompleteListener?) {
        incrementPoolCountMap(key, false)

        threadPool.execute(Runnable {
            try {
                runnable.run()
            } finally {
                val newValue = incrementPoolCountMap(key, true)
                // Called on the pool thread. A count of 0 means no task of that key is queued or
                // running.
                completeListener?.onComplete(newValue)
            }
        })
    }
}
