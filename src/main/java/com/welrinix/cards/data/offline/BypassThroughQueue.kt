/*
 * Sends queued offline tasks to the server, starting with the last one, and then saves the queue
 * without the tasks it handled. doWork reads a snapshot, and processQueue works on that copy and
 * returns the ids it finished. Those ids are removed from a fresh read taken under the companion
 * lock. Any exception ends the run with Result.retry.
 */
package com.welrinix.cards.data.offline

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import timber.log.Timber

class BypassThroughQueue(private val appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Task count left after the previous pass on this instance, or -1 before the first pass.
     */
    var lastQueueSize = -1

    override fun doWork(): Result {

        Timber.w("=== doWork first instruction")
        try {
            val queue = OfflineQueue.readQueue()

            val saveQSize = queue.size

            Timber.w("Offline worker starts: ${queue.print()}")

            val removedIds = processQueue(queue)

            Timber.w("Processed: ${removedIds.size} of $saveQSize")

            // The queue is re-read because postTask may have appended tasks in the meantime. Ids
            // mapped during this pass are applied on this read. postTask takes the same lock, so
            // no task is posted between this read and the write.
            val finalQueue: OfflineQueue
            synchronized(OfflineQueue) {
                val latestQueue = OfflineQueue.readQueue()

                finalQueue = removeItemsWithIds(latestQueue, removedIds)
                Timber.w("Removed: ${removedIds.size}")
                Timber.w("Queue has now: ${finalQueue.size}")

                OfflineQueue.writeQueue(finalQueue)
            }

            if (!finalQueue.isEmpty()) {
                // If two passes leave the same count, for example 3 and then 3, no progress is
                // possible now, so the worker stops with success instead of looping.
                if (lastQueueSize == finalQueue.size) {
                    return Result.success()
                }

                lastQueueSize = finalQueue.size
                return doWork()
            } else {
                return Result.success()
            }
        } catch (e: Exception) {
            Timber.e(e)
            return Result.retry()
        }
    }

    /**
     * Keeps, in their order, the tasks whose taskId is not in ids. An empty ids list keeps every
     * task.
     */
    private fun removeItemsWithIds(queue: OfflineQueue, ids: List<Int>): OfflineQueue {
        val r = OfflineQueue()

        for (t in queue.tasks()) {
            if (ids.contains(t.taskId)) {
                //remove
            } else {
                r.addTask(t)
            }
        }

        return r
    }

    /**
     * Scans from the front up to the task with taskId and removes the first ADD_PHOTO task whose
     * local or server id equals cardId. It then restarts the scan by recursion, because it removes
     * from the list it is looping over. Returns every removed id.
     */
    private fun removeAllAddPhotoOperationsTillId(queue: OfflineQueue, taskId: Int, cardId: Int): List<Int> {
        val r = mutableListOf<Int>()

        for (s in queue) {
            if (s.taskId == taskId) {
                break
            }
            if (s.offlineOperation?.type != OfflineOperationType.ADD_PHOTO) {
                continue
            }

            if (s.idLocal == cardId || s.idServer == cardId) {
                // s - delete
                queue.remove(s)
                r.add(s.taskId)

                Timber.w("REMOVED _ADD_PHOTO_OPERATION_ FOR id $cardId")
                r.addAll(removeAllAddPhotoOperationsTillId(queue, taskId, cardId))
                break
            }
        }

        return r
    }

    /**
     * The newest task runs first. Ids of finished tasks and of tasks needing no online work are
     * returned. Tasks that cannot complete are dropped from the copy but not returned, so they
     * stay in the stored queue.
     */
    private fun processQueue(queue: OfflineQueue): List<Int> {
        val r = mutableListOf<Int>()

        while (!queue.isEmpty()) {
            val taskLast = queue.lastTask()
            val taskId = taskLast.taskId


            if (taskLast.isNeededOnlineWork()) {

                // Мы получили пометку на DELETE_PHOTO ==> нужно удалить все
                // предыдущие операции ADD_PHOTO всей серии
                if (taskLast.offlineOperation?.type == OfflineOperationType.DELETE_PHOTO) {
                    // The card is matched by its server id if set, otherwise by its local id. The
                    // delete task is recorded without calling doOnlineWork.
                    r.addAll(removeAllAddPhotoOperationsTillId(queue, taskId, taskLast.idServer ?: taskLast.idLocal))
                    queue.removeLast()
                    r.add(taskId)
                    continue
                }

                if (!taskLast.canCompleteOnlineWork()) {
                    queue.removeLast()
                    continue
                }
                try {
                    taskLast.doOnlineWork()
                } catch (e: Exception) {
                    // Saves the removal of the ids finished so far, so a retry does not run them
                    // again.
                    synchronized(OfflineQueue) { OfflineQueue.writeQueue(removeItemsWithIds(OfflineQueue.readQueue(), r)) }
                    throw e
                }

                val changesList = taskLast.changeLocalToServerId()

                changesList?.let {
                    for (change in it) {
                        OfflineQueue.idMapping[change.first] = change.second
                    }
                }
            }
            queue.removeLast()
            r.add(taskId)
        }

        return r
    }
}
