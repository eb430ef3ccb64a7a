/*
 * Replaces the running Log4j configuration with one whose root logger, at the given level, sends
 * every event through a pattern-layout appender to the supplied writer.
 */
package jp.bellevex.office.tool.video;

import java.io.Writer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LoggerBootstrap {
  public static void initialize(Level level, String pattern, Writer writer) {
    org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder<BuiltConfiguration> builder =
      ConfigurationBuilderFactory.newConfigurationBuilder();
    builder.add(builder.newRootLogger(level));
    Configuration configuration = builder.build();
    WriterAppender appender = WriterAppender
      .newBuilder()
      .setName("WRITER")
      .setTarget(writer)
      .setLayout(PatternLayout.newBuilder().withPattern(pattern).build())
      .build();
    // The appender is started before it is attached, so it accepts events as soon as the
    // configuration is active.
    appender.start();
    configuration.getRootLogger().addAppender(appender, null, null);
    // The appender is also registered on the configuration under the name "WRITER", not only on
    // the root logger.
    configuration.addAppender(appender);
    Configurator.reconfigure(configuration);
  }
}
