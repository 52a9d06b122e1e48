/*
 * Stores the offline task list as Gson JSON in App.prefs and schedules the worker that drains it.
 * postTask reads, appends to and writes the list under the companion lock, then runs the task's
 * offline work. After that it enqueues a network-bound worker if no tagged work is still pending.
 * Each read builds a new list with idMapping applied, so callers must call writeQueue to keep
 * their edits.
 */
package com.welrinix.cards.data.offline

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.tasks.OfflineTask
import timber.log.Timber

class OfflineQueue() : ArrayList<OfflineTask>() {
    companion object {
        private var KEY_OFFLINE_QUEUE = "KEY_OFFLINE_QUEUE"
        private var WORK_INFO_TAG = OfflineQueue::class.java.name + ".WORK_INFO_TAG"

        /**
         * Maps local ids to server ids and is filled by the worker. It is held only in memory, so
         * it is empty after the process restarts.
         */
        val idMapping = hashMapOf<Int, Int>()

        fun debugClearQueue() {
            WorkManager.getInstance().cancelAllWorkByTag(WORK_INFO_TAG)
            App.prefs.edit().remove(KEY_OFFLINE_QUEUE).commit()

            Timber.w("Offline queue cleared")
        }

        fun postTask(task: OfflineTask, lo: LifecycleOwner? = null, pushToBeginOfQueue: Boolean = false): API_Connection? {
            Timber.w("Post new task: ${task.offlineOperation?.type}")

            // The worker writes the queue back under the same lock, so this task is not lost.
            synchronized(this) {
                val queue = OfflineQueue.readQueue()
                // pushToBeginOfQueue puts the task at index 0, so the worker, which reads from the
                // end, handles it last.
                queue.addTask(task, pushToBeginOfQueue)
                Timber.w("=== task added")

                OfflineQueue.writeQueue(queue)
                Timber.w("=== queue writed")
            }

            val res = task.doOfflineWork()

            Timber.w("=== doOfflineWork res: $res")
            testWorkManagerHasJob(lo)

            return res
        }

        fun readQueue(): OfflineQueue {
            // A missing key falls back to the JSON of an empty queue, so the first read gives an
            // empty list.
            val json = App.prefs.getString(
                KEY_OFFLINE_QUEUE, App.gson.toJson(
                    OfflineQueue()
                )
            )
            val r = App.gson.fromJson(json, OfflineQueue::class.java)

            for (item in r) {
                // For example, with idMapping {5 to 120}, a task with idLocal 5 gets idServer 120
                // and idLocal 0.
                if (idMapping.containsKey(item.idLocal)) {

                    val newServerId = idMapping[item.idLocal]

                    Timber.w("== id mapping ${item.idLocal} to $newServerId")

                    item.idServer = newServerId
                    item.idLocal = 0
                }
            }

            return r
        }

        fun writeQueue(queue: OfflineQueue) {
            App.prefs.edit().putString(KEY_OFFLINE_QUEUE, App.gson.toJson(queue)).commit()
        }

        private fun testWorkManagerHasJob(lo: LifecycleOwner?) {
            Timber.w("===")

            val w = WorkManager.getInstance()
            // get() blocks the calling thread until WorkManager returns the list.
            val t = w.getWorkInfosByTag(WORK_INFO_TAG).get()

            // True when no tagged work exists or all of it has finished, so a new run is enqueued
            // only when none is waiting or running.
            val hasEnded = t.size == 0 ||
                    t.filter { it.state.isFinished }.size == t.size && t.size > 0

            if (hasEnded) {
                Timber.w("=== cancelAllWorkByTag")
                w.cancelAllWorkByTag(WORK_INFO_TAG)

                Timber.w("=== enqueueJob")
                enqueueJob(lo)
            }

        }

        private fun enqueueJob(lo: LifecycleOwner?) {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // The worker runs only while a network is connected, and the tag lets later calls find
            // it.
            val w = OneTimeWorkRequestBuilder<BypassThroughQueue>().setConstraints(constraints)
                .addTag(WORK_INFO_TAG).build()

            Timber.w("=== befor observe, LO: $lo")
            // Only logs state changes, and does nothing without a LifecycleOwner.
            observeWork(w, lo)

            WorkManager.getInstance().enqueue(w)
            Timber.w("=== enqueue done")
        }

        private fun observeWork(w: WorkRequest, lo: LifecycleOwner?) {
            if (lo == null) {
                return
            }

            WorkManager.getInstance().getWorkInfoByIdLiveData(w.id)
                .observe(lo, Observer { workInfo: WorkInfo ->
                    Timber.w("=== ||| === WI: ${workInfo.id} STATE ${workInfo.state} TAGS: ${workInfo.tags}")
                })
        }
    }

    fun tasks(): ArrayList<OfflineTask> {
        return this
    }

    fun addTask(task: OfflineTask, pushToBeginOfQueue: Boolean = false) {
        if (pushToBeginOfQueue) {
            this.add(0, task)
            return
        }

        this.add(task)
    }

    /**
     * Produces text such as "size: 2 [EDIT; ADD_PHOTO; ]" for logs.
     */
    fun print(): String {
        val s = StringBuffer()

        s.append("size: ${super.size} ")

        s.append("[")
        for (t in this) {
            s.append("${t.offlineOperation?.type}; ")
        }
        s.append("]")

        return s.toString()
    }

    /**
     * last() throws on an empty list, so processQueue checks isEmpty first.
     */
    fun lastTask(): OfflineTask {
        return last()
    }

    /**
     * removeAt throws when the queue is empty.
     */
    fun removeLast(): OfflineTask {
        return removeAt(size - 1)
    }
}
