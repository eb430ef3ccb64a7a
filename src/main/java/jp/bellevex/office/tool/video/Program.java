/*
 * Starts the application. It reads layered configuration from files under a base directory and
 * sends logging into a GraphicalWriter that mirrors to standard error. It then sets the system
 * look and feel with Monospaced fonts and opens MainFrame on the event dispatch thread.
 * Configuration must be built before logging, because the level and pattern come from it.
 */
package jp.bellevex.office.tool.video;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;

import jp.bellevex.office.tool.video.window.MainFrame;

import org.apache.commons.configuration2.Configuration;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Program {
  public static Logger LOGGER = LogManager.getLogger(Program.class);

  private final Path base;
  private final ConfigurationBuilder configurationBuilder;
  private final Configuration configuration;
  private final GraphicalWriter writer;

  public Program(Path base) throws Exception {
    this.base = base;
    configurationBuilder =
      new ConfigurationBuilder(getPath("configuration.local.properties"),
                               getPath("configuration.default.properties"));
    configuration = configurationBuilder.get();
    writer = new GraphicalWriter(System.err);
    // The level text is uppercased first, so "debug" in the file becomes Level.DEBUG.
    LoggerBootstrap.initialize(Level.valueOf(getConfiguration().getString("logging.level").toUpperCase()),
                               getConfiguration().getString("logging.pattern"), writer);
    UIManagerBootstrap.initialize(UIManagerBootstrap.DefaultLookAndFeel, "Monospaced");
    // The window is built on the event dispatch thread only after every setup step above has
    // finished.
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        new MainFrame(Program.this).setVisible(true);
      }
    });
  }

  public Path getPath(String path) {
    return base.resolve(path);
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public boolean save() {
    return configurationBuilder.trySave();
  }

  public GraphicalWriter getWriter() {
    return writer;
  }

  public static void main(String... arguments) throws Exception {
    // The base is the parent of the working directory. For example, running from /opt/app/bin
    // reads /opt/app/configuration.local.properties.
    new Program(Paths.get("../").toAbsolutePath().normalize());
  }
}
