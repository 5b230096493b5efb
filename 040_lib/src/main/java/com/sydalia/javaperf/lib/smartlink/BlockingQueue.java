package com.sydalia.javaperf.lib.smartlink;

import java.util.LinkedList;

/**
 * Unbounded FIFO handoff between threads; push never blocks, pop blocks until an element is
 * available.
 */
public class BlockingQueue {
     private final LinkedList queue = new LinkedList();
    
    public void push(Object o) {
        synchronized(queue) {
           queue.add(o);
           // Wakes one waiting consumer; each push adds one element, so one wakeup per push is
           // enough.
           queue.notify();
        }
    }
    
    public Object pop() throws InterruptedException {
        synchronized(queue) {
           // Loop, not if, so a spurious wakeup or a competing consumer that took the element
           // sends this thread back to waiting.
           while(queue.isEmpty()) {
              queue.wait();
           }
           return queue.removeFirst();
        }
    }
    
    /**
     * Returns the number of objects in the queue
     * @return the number of objects in the queue.
     */
    public int size() {
       // Read without the queue lock, so the count may be stale relative to concurrent push or
       // pop.
       return queue.size();
    }
    
    /**
     * Removes all objects in the queue
     */
    public void clear() {
       synchronized(queue) {
          queue.clear();
       }
    }
}
