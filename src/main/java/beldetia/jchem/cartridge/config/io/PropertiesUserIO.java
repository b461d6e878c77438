package beldetia.jchem.cartridge.config.io;

import beldetia.jchem.cartridge.config.params.ConfigurationParameter;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User I/O implementation which uses a predefined set of Java properties 
 * defining the user's inputs.
 *
 */
public class PropertiesUserIO extends CmdLineUserIO {
  private static final Logger logger = Logger.getLogger(PropertiesUserIO.class.getName());

  /**
   * Records each queried name with its raw property value, or NULL_VALUE when the property is
   * absent, before any default is applied.
   */
  private final Properties qsAndAs = new Properties();

  /**
   * Constructor.
   * @param properties The Java properties used as user inputs instead of
   *                   interactive input.
   */
  public PropertiesUserIO(Properties properties) {
    this.properties = properties;
  }

  @Override
  public void queryPassword(ConfigurationParameter password) throws IOException {
    // Passwords are read from the properties like any other value, with no masking.
    queryParameterValue(password);
  }

  @Override
  public void queryParameterValue(ConfigurationParameter cfgParam) throws IOException {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("configurationParameter="+cfgParam);
    }

    String configName = cfgParam.getName();

    String configValue = properties.getProperty(configName);

    qsAndAs.setProperty(configName, (configValue == null) ? ConfigurationParameter.NULL_VALUE : configValue);

    // A missing or empty property falls back to a non-blank default. Without one, the null or
    // empty value must still pass isAllowedValue.
    if ((configValue == null) || configValue.isEmpty()) {
      if (cfgParam.hasDefaultValue()) {
        configValue = cfgParam.getDefaultValue();
      } else if (logger.isLoggable(Level.INFO)) {
        logger.info("Unspecified parameter " + cfgParam.getName() +
                    " has no default value");
      }
    }

    // Unlike interactive input, a bad value throws instead of asking again. Values are not
    // trimmed, so " y" fails against [y, n].
    if (!cfgParam.isAllowedValue(configValue)) {
      throw new IllegalArgumentException("Value '" + configValue +
                                         "' is not allowed for " +
                                         cfgParam.getName() +
                                         ". Allowed values are: " +
                                         cfgParam.getAllowedValues());
    }
    
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("configValue="+configValue);
    }

    cfgParam.setUserInput(configValue);
    updateUserInput(cfgParam);
  }


  /**
   * Returns the accumulated user inputs during the course of the 
   * (re)configuration operation.
   * @return The accumulated user inputs during the course of the 
   *         (re)configuration operation.
   */
  public Properties getQsAndAs() {
    // Returns a copy, so callers cannot change the record.
    Properties result = new Properties();
    for (String name : qsAndAs.stringPropertyNames()) {
      String value = qsAndAs.getProperty(name);
      result.setProperty(name, value);
    }
    return result;
  }


  private final Properties properties;

}
