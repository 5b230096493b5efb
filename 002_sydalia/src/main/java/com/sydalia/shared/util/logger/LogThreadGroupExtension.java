/*
 * A thread group that carries logging identity: every constructor registers a LogContext for the
 * new group through LogContext.bindLogContext and keeps it, and each LogInterface getter reads its
 * value from that context. The context holds the handler file name and, when given, the product,
 * installation, instance and technology codes. LoggerOperations.loggerNameTranslate takes its
 * logger name from LogContext.getLogContext().getHandlerFileName() when a path has no %g.
 */
package com.sydalia.shared.util.logger;

public class LogThreadGroupExtension
extends ThreadGroup
implements LogInterface {

  /**
   * Final and assigned in every constructor, so the getters never see it unset once construction
   * ends.
   */
  private final LogContext logContext;
  
  
  /**
   * fileName serves both as the thread group's name and as the context's handler file name.
   */
  public LogThreadGroupExtension(String fileName) {
      super(fileName);
      logContext = LogContext.bindLogContext(this, fileName);
  }

  public LogThreadGroupExtension(String fileName, String productCode, String installationCode, String instanceName, String technologyCode) {
      super(fileName);
      logContext = LogContext.bindLogContext(this, fileName, productCode, installationCode, instanceName, technologyCode);
  }

  public LogThreadGroupExtension(ThreadGroup parent, String fileName) {
      super(parent, fileName);
      logContext = LogContext.bindLogContext(this, fileName);
  }

  /**
   * Here the group name and the handler file name are separate, whereas the overload taking a
   * parent ThreadGroup and fileName reuses fileName as the group name.
   */
  public LogThreadGroupExtension(String name, String fileName) {
      super(name);
      logContext = LogContext.bindLogContext(this, fileName);
  }

  public LogThreadGroupExtension(ThreadGroup parent, String fileName, String productCode, String installationCode, String instanceName, String technologyCode) {
      super(parent, fileName);
      logContext = LogContext.bindLogContext(this, fileName, productCode, installationCode, instanceName, technologyCode);
  }

  public LogThreadGroupExtension(String name, String fileName, String productCode, String installationCode, String instanceName, String technologyCode) {
      super(name);
      logContext = LogContext.bindLogContext(this, fileName, productCode, installationCode, instanceName, technologyCode);
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.logger.LogInterface#getProductCode()
   */
  @Override
  public String getProductCode() {
    return logContext.getProductCode();
  }

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.logger.LogInterface#getInstallationCode()
   */
  @Override
  public String getInstallationCode() {
    return logContext.getInstallationCode();
  }

  /* (non-Javadoc)
   * @see com.sydalia.shared.util.logger.LogInterface#getInstanceName()
   */
  @Override
  public String getInstanceName() {
    return logContext.getInstanceName();
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.logger.LogInterface#getTechnologyCode()
   */
  @Override
  public String getTechnologyCode() {
    return logContext.getTechnologyCode();
  }
  
  /* (non-Javadoc)
   * @see com.sydalia.shared.util.logger.LogInterface#getHandlerFileName()
   */
  @Override
  public String getHandlerFileName() {
    return logContext.getHandlerFileName();
  }
  
}
