package cronish

// Stand-in for the cron library the project imports (no registry serves it): a seven-field cron
// (second minute hour day-of-month month day-of-week year), matched by Quartz's CronExpression.

import java.util.Date

import org.quartz.CronExpression

case class Cron(second: String, minute: String, hour: String, dayOfMonth: String, month: String,
                dayOfWeek: String, year: String) {
  // Quartz wants "?" in one of the two day fields; a "*" there means the same.
  private val (dom, dow) =
    if (dayOfMonth != "?" && dayOfWeek == "*") (dayOfMonth, "?")
    else if (dayOfMonth == "*" && dayOfWeek != "?") ("?", dayOfWeek)
    else (dayOfMonth, dayOfWeek)

  private val expression = new CronExpression(Seq(second, minute, hour, dom, month, dow, year).mkString(" "))

  def nextAfter(date: Date): Option[Date] = Option(expression.getNextValidTimeAfter(date))
}
