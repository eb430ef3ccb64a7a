/*
 * Keeps a writable local properties file layered over a defaults file, so lookups find local keys
 * first and fall back to defaults. Both files use ';' as the list delimiter and disallow includes.
 * Values set through the composite go to its in-memory part. save copies those into the local
 * layer and writes only the local file. A shutdown hook attempts that save when the JVM exits.
 */
package jp.bellevex.office.tool.video;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class ConfigurationBuilder {
  private final FileBasedConfigurationBuilder<PropertiesConfiguration> builder;
  private final Configuration local;
  private final CompositeConfiguration configuration;

  public ConfigurationBuilder(Path local, Path defaults) throws IOException, ConfigurationException {
    if (!Files.exists(local)) {
      // An empty local file is created so the builder has a file to load on first run.
      Files.write(local, new byte[0], StandardOpenOption.CREATE_NEW);
    }
    FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
      new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
      .configure(new Parameters()
                 .properties()
                 .setFile(local.toFile())
                 .setThrowExceptionOnMissing(false)
                 .setListDelimiterHandler(new DefaultListDelimiterHandler(';'))
                 .setIncludesAllowed(false));
    builder.setAutoSave(false);
    // The local layer is added before the defaults, so its keys win over default values.
    this.local = builder.getConfiguration();
    this.configuration = new CompositeConfiguration();
    this.configuration.addConfiguration(this.local);
    // The field keeps the local builder, because it is the only file save writes; the variable is
    // then reused for the defaults.
    this.builder = builder;
    builder =
      new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
      .configure(new Parameters()
                 .properties()
                 .setFile(defaults.toFile())
                 .setThrowExceptionOnMissing(false)
                 .setListDelimiterHandler(new DefaultListDelimiterHandler(';'))
                 .setIncludesAllowed(false));
    builder.setAutoSave(false);
    this.configuration.addConfiguration(builder.getConfiguration());
    // On exit, pending changes are saved, and a failed save is silently ignored.
    Runtime.getRuntime().addShutdownHook(new Thread("configuration shutdown hook") {
      @Override public void run() {
        trySave();
      }
    });
  }

  public Configuration get() {
    return configuration;
  }

  public void save() throws ConfigurationException {
    // setProperty on a CompositeConfiguration stores into this in-memory configuration. Each of
    // its keys is copied into the local layer, replacing any existing local value.
    Configuration changes = configuration.getInMemoryConfiguration();
    Iterator<String> iterator = changes.getKeys();
    while (iterator.hasNext()) {
      String key = iterator.next();
      local.setProperty(key, changes.getProperty(key));
    }
    builder.save();
  }

  /**
   * A ConfigurationException is turned into false; runtime exceptions still propagate.
   */
  public boolean trySave() {
    try {
      save();
    } catch (ConfigurationException e) {
      return false;
    }
    return true;
  }
}
