/*
 * Releases a resource by testing its runtime type in a fixed order, and the first match wins. An
 * AutoCloseable is closed, an executor is shut down and awaited, a TypedArray is recycled, and a
 * MediaMetadataRetriever or MediaDrm is released. Any other value raises IllegalArgumentException.
 */
package expo.modules.waifusync;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

final class CloseHelper {
  static void close(Object resource) throws Exception {
    if (resource instanceof AutoCloseable) {
      ((AutoCloseable) resource).close();
    } else if (resource instanceof ExecutorService) {
      close((ExecutorService) resource);
    } else if (resource instanceof TypedArray) {
      ((TypedArray) resource).recycle();
    } else if (resource instanceof MediaMetadataRetriever) {
      ((MediaMetadataRetriever) resource).release();
    } else if (resource instanceof MediaDrm) {
      ((MediaDrm) resource).release();
    } else {
      rejectUnknown(resource);
    }
  }

  /**
   * Leaves the shared common pool running. Any other executor is shut down and awaited in one-day
   * slices until it terminates. The first interrupt escalates to shutdownNow, later interrupts are
   * absorbed, and the thread's interrupt flag is restored once waiting ends.
   */
  private static void close(ExecutorService resource) {
    if (resource == ForkJoinPool.commonPool()) {
      return;
    }
    boolean terminated = resource.isTerminated();
    if (!terminated) {
      resource.shutdown();
      boolean interrupted = false;
      while (!terminated) {
        try {
          terminated = resource.awaitTermination(1L, TimeUnit.DAYS);
        } catch (InterruptedException shutdownException) {
          if (!interrupted) {
            resource.shutdownNow();
            interrupted = true;
          }
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private static void rejectUnknown(Object resource) {
    throw new IllegalArgumentException();
  }

  private CloseHelper() {}
}
