package engine

// Stand-in for the integration engine, the other service that runs the jobs: it computes nothing. On an
// execution message sent on a job type's routing key, it writes one journal line for that execution
// (job.log.created) and then completes it (job.execution.complete); on a `<key>.rpc` request (a manual
// execution) it answers an empty measure list.

import com.rabbitmq.client.Channel
import fr.aquasys.rabbitmq.api.Broker
import fr.aquasys.rabbitmq.api.constant.JobRouting.{JOB_EXECUTION_COMPLETE, JOB_LOG_CREATED}
import fr.aquasys.daeau.job.model.JobState
import play.api.libs.json.{JsPath, Json}
import util.JobTypeUtil

class IntegrationEngine {
  private val channel: Channel = Broker.channel()
  private val queue = channel.queueDeclare().getQueue
  JobTypeUtil.getRoutingKey.values.toSet.foreach { (key: String) =>
    channel.queueBind(queue, Broker.EXCHANGE, key)
    channel.queueBind(queue, Broker.EXCHANGE, key + ".rpc")
  }
  Broker.consume(channel, queue) { (envelope, props, body) =>
    if (envelope.getRoutingKey.endsWith(".rpc")) Broker.reply(props, "[]")
    else Json.parse(body).validate((JsPath \ "executionId").read[Long]).foreach { executionId =>
      Broker.publish(JOB_LOG_CREATED, Json.obj("executionId" -> executionId, "comment" -> JobState.SUCCESS,
        "value" -> s"Run by the integration engine stand-in on ${envelope.getRoutingKey}").toString)
      Thread.sleep(500) // lets the journal line land before the execution is completed
      Broker.publish(JOB_EXECUTION_COMPLETE, Json.obj("executionId" -> executionId).toString)
    }
  }

  def close(): Unit = channel.close()
}

object IntegrationEngine {
  def main(args: Array[String]): Unit = {
    new IntegrationEngine
    println("Integration engine stand-in listening")
  }
}
