package mic.webserver.http;

/**
 * ThreadPool provides a FIFO queue of
 * tasks which are executed by some number of
 * Thread's.  Thread's are started as daemon's.
 *
 */
class ThreadPool 
{
    /**
     * One queue is shared by every worker thread of this pool.
     */
    TaskQueue queue      = new TaskQueue();
    private static int nPools = 0;

    public interface Task 
    {//Define the run method to be used
        void execute();
    }

    /**
     * The ThreadPoolRunnable executes tasks
     * from the ThreadPool's TaskQueue.
     */
    private class ThreadPoolRunnable implements Runnable 
    {
        boolean shouldRun() 
        {
            // Always true, so workers never stop; they end only when the JVM exits, which daemon
            // threads do not prevent.
            return true;
        }

        public void run() 
        {
            while (shouldRun()) 
            {
                try 
                {
                    queue.dequeue().execute();
                    // Yielding after each task gives other workers a chance to take the next one.
                    Thread.yield(); 
                } 
                catch (InterruptedException ie) 
                {
                    // Interruption is ignored; the worker keeps running
                }
                catch (RuntimeException re) 
                {
                    // A task that throws does not end the worker; it goes on to the next task
                    re.printStackTrace();
                }
            }
        }
    }

    /**
     * Constructs a thread pool with nThreads number of threads.
     *
     * @param nThreads Number of threads in pool
     */
    public ThreadPool(int nThreads) 
    {
        // The number is unique per pool and only used in thread and group names.
        int poolNumber = getPoolNumber();
        ThreadGroup threadGroup = new ThreadGroup("Thread Pool - "+poolNumber);

        // All threads run this one Runnable instance; it holds no per-thread state.
        ThreadPoolRunnable threadPoolRunnable = new ThreadPoolRunnable();

        ClassLoader cl = null;
        boolean haveClassLoader = false;

        try
        {
            // If this class cannot be loaded, the exception is swallowed and threads keep the
            // default context class loader.
            Class moduleCL = Class.forName("com.mercury.lr.loading.ModuleLoader$ModuleClassLoader");
            // Remember who the class loader is
            cl = this.getClass().getClassLoader();

            // The context class loader is set only when this class's loader is an instance of the
            // class loaded above.
            haveClassLoader = cl != null && moduleCL.isInstance(cl);
        }
        catch (Exception e)
        {
        }

        // Create all the threads
        for (int i = 0; i < nThreads; i++) 
        {

            // Create the thread
            Thread thread = new Thread(threadGroup, threadPoolRunnable, "Thread Pool ("+poolNumber + ", " + i+")");
            
            // Attempt to set the class loader
            if (haveClassLoader && cl != null)
            {
                try
                {
                    thread.setContextClassLoader(cl);
                }
                catch (SecurityException e)
                {
                    System.out.println("ThreadPool.init: cannot set context classloader.");
                }
            }

            // Daemon workers do not keep the JVM alive after the other threads end.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Returns the next unique pool number.
     *
     * @return The unique number of this thread pool..
     */
    private static synchronized int getPoolNumber() 
    {
        // synchronized so that pools built at the same time never get the same number.
        return nPools++;
    }

    /**
     * Enqueue a task to be executed in this thread's pool
     * @param t Task to enqueue
     */
    public void enqueueTask(Task t) 
    {
        queue.enqueue(t);
    }

    /**
     * TaskQueue is synchronized to handle the potential
     * hazards of multiple thread accesses on either an
     * enqueue or dequeue operation.
     */
    private static class TaskQueue 
    {
        private Task[]   tasks;
        private int      head = 0;
        private int      tail = 0;
        private int      size;
        private int      sizeMask;

        TaskQueue() 
        {
            head = 0;
            // A power of two lets "& sizeMask" wrap indices, e.g. size 8, mask 7: (7+1)&7 = 0.
            size = 8;  // must be a power of 2
            sizeMask = size-1;
            tasks = new Task[size];
        }

        synchronized void enqueue(Task t) 
        {
            // The task is stored before the fullness check, so the slot at head is already taken
            // when the queue grows.
            tasks[head] = t;
            if(isQueueFull())
                enlargeQueue();
            // The new head index is only visible to dequeuers once this synchronized method
            // returns.
            head = (head+1) & sizeMask;
            // One task was added, so waking one waiting worker is enough.
            notifyWaitingThread();
        }

        synchronized Task dequeue() throws InterruptedException 
        {
            waitForNonEmpty();
            Task tmp = tasks[tail];
            tasks[tail] = null; // Get rid of the reference
            tail = (tail+1) & sizeMask;
            return tmp;
        }

        private void notifyWaitingThread() 
        {
            notify(); // Notify a dequeueing thread.
        }

        private void waitForNonEmpty() throws InterruptedException 
        {
            // The wait is in a loop because a woken thread must check the state again before
            // taking a task.
            while(isQueueEmpty())
                wait();
        }

        private boolean isQueueEmpty() 
        {
            return head == tail;
        }

        private boolean isQueueFull() 
        {
            // One slot is always kept free, so head == tail can only mean empty.
            return ((head+1) & sizeMask) == tail;
        }

        private void enlargeQueue() 
        {
            // Doubling keeps the size a power of two, so the mask wrap still works.
            int newSize           = size<<1;
            Task[] newTasks       = new Task[newSize];
            System.arraycopy(tasks, tail, newTasks, 0, size-tail);
            System.arraycopy(tasks, 0, newTasks, size-tail, tail);
            tail  = 0;
            // head is set to the last copied slot; the caller then advances it.
            head  = size-1;
            size = newSize;
            sizeMask = newSize-1;
            tasks = newTasks;
        }
    }
}
