/*
 * Each Scheduled books only its next run on a shared two-thread pool, and books again after each
 * run, even a failed one; a cron with no later time stops it.
 */
package cronish

// Stand-in for the cron library the project imports: `task { ... } runs cron` runs the task at each
// time the cron matches, until stop().

import java.util.Date
import java.util.concurrent.{Executors, ScheduledFuture, TimeUnit}

import fr.aquasys.rabbitmq.api.LogUtil

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

object dsl {
  private val executor = Executors.newScheduledThreadPool(2)

  class Task(action: () => Any) {
    def runs(cron: Cron): Scheduled = new Scheduled(action, cron)
  }

  def task(action: => Any): Task = new Task(() => action)

  class Scheduled(action: () => Any, cron: Cron) {
    private var next: Option[ScheduledFuture[_]] = None
    private var stopped = false
    Scheduled.active += this
    plan()

    private def plan(): Unit = synchronized {
      if (!stopped) cron.nextAfter(new Date()) match {
        case Some(time) =>
          LogUtil.info(s"Task scheduled on $cron, next run at $time")
          next = Some(executor.schedule(new Runnable {
            def run(): Unit = {
              try action() catch { case NonFatal(e) => LogUtil.error(s"Scheduled task failed: $e") }
              plan()
            }
          }, time.getTime - System.currentTimeMillis, TimeUnit.MILLISECONDS))
        case None => stop()
      }
    }

    def stop(): Unit = synchronized {
      stopped = true
      next.foreach(_.cancel(false))
      Scheduled.active -= this
    }
  }

  object Scheduled {
    val active: collection.mutable.Set[Scheduled] = java.util.concurrent.ConcurrentHashMap.newKeySet[Scheduled]().asScala
  }
}
