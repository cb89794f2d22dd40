package codec;

import java.util.ArrayList;

public class ClosableQueue<T> {
  public final ArrayList<T> queue = new ArrayList<>();
  public boolean closed = false;

  public synchronized void put(T o) {
    if (closed) {
      throw new SecurityException("Cannot add to a closed queue.");
    }
    queue.add(o);
    notifyAll();
  }

  public T take() {
    return pollItem(true, 0);
  }

  // waitTime -1 returns at once, 0 waits until an item arrives, otherwise waits at most that long
  public synchronized T pollItem(boolean interruptable, long waitTime) {
    while (queue.isEmpty()) {
      // Items queued before closing are still handed out. Null comes only once the queue is empty.
      if (closed || waitTime == -1) {
        return null;
      }
      try {
        wait(waitTime);
      } catch (InterruptedException ie) {
        // An interruptable wait ends with null and keeps the thread's interrupt flag set.
        if(interruptable) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      // A timed wait happens only once. An early wakeup that finds the queue empty returns null
      // instead of waiting out the remaining time.
      if (waitTime == 0 || !queue.isEmpty()) {
        continue;
      }
      return null;
    }
    return queue.remove(0);
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }
}
