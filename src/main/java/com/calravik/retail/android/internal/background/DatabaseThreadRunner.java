/*
 * Serializes database work onto a single, lazily started HandlerThread. enqueue appends to the
 * operations list under lock and wakes the worker. The worker's handler drains the whole list in
 * one pass: it opens the connection, starts a transaction if none is active, runs the operations
 * and then closes the connection. enqueueDelayed schedules an operation on the same handler and
 * tracks the pending runnable in delayedTasks so that CancelDelayedTask can withdraw it. Work
 * queued before the handler exists waits in the list; onLooperPrepared runs the ready listeners
 * and then sends the first wake-up, which drains it.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.util.None;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Execute operation in worker threads.
 * Ensure one thread is shared between
 * all operations
 */
public class DatabaseThreadRunner implements Dispatcher {
    /**
     * Created on the first enqueue and started once, under lock.
     */
    public HandlerThread handlerThread;
    /**
     * Volatile because it is written on the worker thread in onLooperPrepared and read from
     * callers' threads. It is null until the looper is ready.
     */
    public volatile Handler handler;
    public final DatabaseConnection databaseHelper;
    /**
     * FIFO of pending work, touched only while holding lock.
     */
    public final LinkedList<DatabaseOperation> operations = new LinkedList<DatabaseOperation>();
    public final Object lock = new Object();
    public final Context context;

    /**
     * Operations added to the queue with "delay" parameter
     */
    public final HashMap<DatabaseOperation, Runnable> delayedTasks = new HashMap<DatabaseOperation, Runnable>();

    /**
     * Run on the worker thread when it starts, before it takes any operation. Changed only under
     * lock.
     */
    public final List<DatabaseReadyListener> readyListeners = new ArrayList<DatabaseReadyListener>();

    public DatabaseThreadRunner(DatabaseConnection databaseHelper, Context context) {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    /**
     * Queue the operation and wake the worker thread, starting it on first use
     */
    public void enqueue(final DatabaseOperation operation) {
        // Null is rejected up front, so the worker loop never dequeues a null task.
        if (operation == null) {
            throw new NullPointerException();
        }

        synchronized (lock) {
            // Creating and starting the thread inside the lock ensures only one worker even when
            // several threads enqueue at once.
            if (handlerThread == null) {
                handlerThread = new WorkerThread();
                handlerThread.start();
            }

            operations.add(operation);
        }

        // While handler is null, no wake-up is sent. The operation waits in the list until
        // onLooperPrepared sends its first message.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Run the operation after the given delay
     */
    public void enqueueDelayed(final DatabaseOperation operation, final int delay) {
        // Before the worker's handler exists, the operation is scheduled from the worker once it
        // runs.
        if (handler != null) {
            // When the runnable fires it only re-enqueues the operation, so the operation still
            // runs inside the worker's normal batch and transaction handling.
            final Runnable delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        enqueue(operation);
                    } catch (Exception e) {
                        SdkLog.error(context, "BasicDatabaseThreadRunner", "Failed to perform delayed operation", e);
                    }
                }
            };

            // The map entry is written from a worker task, so writes to delayedTasks happen on the
            // worker thread, like the removals in the loop and in CancelDelayedTask. Entries are
            // keyed by operation, so scheduling the same operation twice keeps only the newer
            // runnable in the map.
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    delayedTasks.put(operation, delayedRunnable);
                }
            });

            // The delay is in milliseconds, as Handler.postDelayed expects. The map write posted
            // just above is queued first.
            handler.postDelayed(delayedRunnable, delay);
        } else {
            // The first enqueue starts the worker, which then schedules the operation.
            enqueue(new DatabaseOperation() {
                @Override
                public void execute() {
                    enqueueDelayed(operation, delay);
                }
            });
        }
    }

    /**
     * Post the task to the worker thread's handler
     */
    public final void postToWorker(final Runnable task) {
        // Without a handler the task is dropped and only logged at debug level; it is not kept for
        // later.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Exception e) {
                        SdkLog.error(context, "BasicDatabaseThreadRunner", "Failed to perform operation", e);
                    }
                }
            });
        } else {
            SdkLog.debug(context, None.getInstance(), "BasicDatabaseThreadRunner", "Failed to run work");
        }
    }

    public class WorkerThread extends HandlerThread {
        public WorkerThread() {
            super("plot");
        }

        @Override
        public void onLooperPrepared() {
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    synchronized (lock) {
                        // An empty queue returns before the database is opened. Every enqueue
                        // sends a message, but one pass drains everything, so later messages often
                        // find the list empty.
                        if (operations.isEmpty()) {
                            return;
                        }
                    }
                    try (
                            SQLiteDatabase database = databaseHelper.getDatabase()
                    ) {
                        // Make sure the operations run inside a transaction
                        if (!databaseHelper.db.inTransaction()) {
                            databaseHelper.db.beginTransaction();
                        }
                        try {
                            while (true) {
                                final DatabaseOperation task;
                                // Taking one task at a time under lock lets other threads keep
                                // enqueueing while a task runs. Tasks added during a pass are
                                // drained in the same pass.
                                synchronized (lock) {
                                    if (operations.isEmpty()) {
                                        break;
                                    }

                                    task = operations.removeFirst();
                                }

                                if (task instanceof QueueEntry) {
                                    ((QueueEntry) task).name();
                                }

                                // Removing the entry means a fired delayed operation is no longer
                                // listed as pending, so a later CancelDelayedTask for it finds
                                // nothing.
                                delayedTasks.remove(task);

                                // An exception here is logged and the loop moves on to the next
                                // queued operation.
                                try {
                                    task.execute();
                                } catch (Exception e) {
                                    SdkLog.error(context, "BasicDatabaseThreadRunner", "Failed to perform operation", e);
                                }
                            }
                        } finally {
                            synchronized (lock) {
                                // The connection is closed after each drained batch, and the next
                                // batch reopens it through getDatabase.
                                if (database != null && database.isOpen()) {
                                    try {
                                        // release the connection after processing the queue
                                        databaseHelper.close();
                                    } catch (Exception e) {
                                        SdkLog.error(context, "BasicDatabaseThreadRunner", "Failed to close DB connection", e);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Catching Throwable logs an error that escapes the batch, so it does not
                        // propagate out of handleMessage into the looper.
                        SdkLog.error(context, "BasicDatabaseThreadRunner", "Unhandled exception in onPostExecute", e);
                    }
                }
            };

            List<DatabaseReadyListener> listeners;
            synchronized (lock) {
                // Copying under lock lets listeners run without holding lock, and changes to
                // readyListeners during the loop do not affect this iteration.
                listeners = new ArrayList<DatabaseReadyListener>(readyListeners);
            }
            for (DatabaseReadyListener listener : listeners) {
                try {
                    listener.onDatabaseReady();
                } catch (Exception e) {
                    // A failing listener is logged, and the remaining listeners still run.
                    SdkLog.error(context, "BasicDatabaseThreadRunner", "Ready listener failed", e);
                }
            }

            // This first wake-up drains anything enqueued before the handler existed, and it is
            // sent only after every ready listener has run.
            handler.sendEmptyMessage(0);
        }
    }
}
