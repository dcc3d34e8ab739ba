import com.google.inject.AbstractModule

/** Loaded by Play at start: what must run as soon as the service is up. */
class Module extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[util.OnStartupModule]).asEagerSingleton()
    bind(classOf[controllers.JobServiceController]).asEagerSingleton()
    bind(classOf[controllers.JobLogController]).asEagerSingleton()
  }
}
