package beldetia.jchem.cartridge.config.io;

import java.util.Properties;

/**
 * Factory interface for producing UserIO instances.
 *
 */
public interface UserIOFactory {

  /**
   * Creates a UserIO instance.
   * @param properties Some initialization values.
   * @return A UserIO instance.
   */
  public UserIO create(Properties properties);
  
}
