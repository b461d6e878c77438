package beldetia.jchem.cartridge.config.params;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing a parameter to be configured.
 * It has a name, a description (to be displayed to the user only as a 
 * response for a '?' user input), a prompt message (to ask for), 
 * a list of allowed values (null if any),
 * a default value (null if none), a boolean to indicate if this parameter's
 * value should be saved in the config file and a user input value.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ConfigurationParameter {

  private static final Logger logger = Logger.getLogger(ConfigurationParameter.class.getName());

  /**
   * The null value constant.
   */
  public static final String NULL_VALUE = "NULL_VALUE";
  
  /**
   * Constructor.
   */
  protected ConfigurationParameter() {
    // used by JAXB
  }


  /**
   * Constructor.
   * @param name The name of the configuration parameter.
   */
  public ConfigurationParameter(String name) {
    this.name = name;
  }
  
  
  /**
   * Copies the content of this to another instance. 
   * If other has a name, then it must be the same to ours.
   * @param obj The other.
   */
  public void copyTo(Object obj) {
    // Throws ClassCastException for any other type. The target must be unnamed or have the same
    // name.
    ConfigurationParameter other = (ConfigurationParameter)obj;
    if (other.name == null) {
      other.name = this.name;
    } else if (!other.name.equals(this.name)) {
      throw new IllegalArgumentException("Other has name: "+other.name+" which is different from mine: "+this.name);
    }
    
    other.promptMessage = this.promptMessage;
    other.description = this.description;
    // The list reference is shared, not copied. optionalValues is not transferred.
    other.allowedValues = this.allowedValues;
    other.defaultValue = this.defaultValue;
    other.password = this.password;
    other.valueToBeSaved = this.valueToBeSaved;
    other.userInput = this.userInput;
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest(this + " copied");
    }
  }


  public String getName() {
    return name;
  }

  // Replaces each "[name]" in the string with "(userInput)" of the parameter of that name.
  private String correctString(String inputString, List<ConfigurationParameter> configParameters) {
    if((configParameters == null) || (inputString == null)) { return inputString;}
    String correctedString = inputString;
    int firstBracket = correctedString.indexOf('[');
    while(firstBracket != -1) {
      // Each '[' must have a ']' after it. For example, "Connect as [db.user]" with db.user
      // answered "scott" becomes "Connect as (scott)".
      int closeBracket = firstBracket + correctedString.substring(firstBracket).indexOf(']');
      String changedString = "";
      for(ConfigurationParameter cp : configParameters) {
        if (cp.getName() == null) {continue;}
        if( cp.getName().equals(correctedString.substring(firstBracket+1, closeBracket))) {
          // An unknown name gives "()", an unanswered one gives "(null)", and the last match wins
          // for duplicate names.
          changedString = cp.getUserInput();
        }
      } 
      correctedString = correctedString.substring(0, firstBracket) + "(" + changedString + ")" + correctedString.substring(closeBracket+1);
      firstBracket = correctedString.indexOf('[');
    }
    
    return correctedString;
  }

  public String getPromptMessage() {
    return promptMessage;
  }


  public String getPromptMessageWithHint(List<ConfigurationParameter> configParameters) {
    return correctString(promptMessage, configParameters);
  }

  public String getDescription(List<ConfigurationParameter> configParameters) {
    return correctString(description, configParameters);
  }

  public List<String> getAllowedValues() {
    return allowedValues;
  }


  public String getDefaultValue() {
    return defaultValue;
  }


  public void setDefaultValue(String defValue) {
    defaultValue = defValue;
  }


  public boolean isPassword() {
    return password;
  }


  public boolean isValueToBeSaved() {
    return valueToBeSaved;
  }


  public void setValueToBeSaved(boolean valueToBeSaved) {
    this.valueToBeSaved = valueToBeSaved;
  }


  public String getUserInput() {
    return userInput;
  }


  public void setUserInput(String userInput) {
    this.userInput = userInput;
  }

  
  /**
   * Reads one parameter per line, and a later line with the same name replaces an earlier one. A
   * line with fewer than six fields becomes an IllegalArgumentException. The stream is not closed
   * here.
   */
  public static Map<String, ConfigurationParameter> loadFrom(InputStream instream) throws IOException {
    Map<String, ConfigurationParameter> paramMap = new HashMap<> ();
    
    BufferedReader br = new BufferedReader(new InputStreamReader(instream));
    
    String line = br.readLine();
    while (line != null) {
      try {
        ConfigurationParameter p = createConfigurationParameter(line);
        if (p != null) {
          paramMap.put(p.getName(), p);
        }
      } catch (NoSuchElementException nsee) {
        nsee.printStackTrace();
        throw new IllegalArgumentException("Problem during processing '"+line+"'");
      }      
      line = br.readLine();
    }

    if (logger.isLoggable(Level.FINEST)) { logger.finest("Returning "+paramMap+"..."); }
    return paramMap;
  }

  
  /**
   * Loads configuration parameters from a file in the resource directory concerning installation.
   * (beldetia/jchem/cartridge/install)
   * @param resourceFileName The resource file name. 
   * @return The Map of configuration parameter names to ConfigurationParameter
   *         instances.
   * @throws IOException on an I/O problem.
   */
  public static Map<String, ConfigurationParameter> loadFromResource(String resourceFileName) throws IOException {

    // A missing resource yields a null stream, and InputStreamReader then throws a
    // NullPointerException.
    try (
      InputStream instream = ConfigurationParameter.class.getClassLoader().
                             getResourceAsStream("beldetia/jchem/cartridge/install/"+resourceFileName))  {
      return loadFrom(instream);
    }
  }
  
  
  private static ConfigurationParameter createConfigurationParameter(String line) {
    if (logger.isLoggable(Level.FINEST)) { logger.finest("Processing line: "+line+"..."); }     
    
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) {
      return null;
    }
    
    // The -1 keeps trailing empty fields, so "port|Listener port|Port||1521|y" gives six fields:
    // name "port", any value allowed, default "1521" and saved. An empty default field becomes "",
    // not null. Fields beyond six are ignored.
    Iterator<String> st = Arrays.asList(line.split("\\|", -1)).iterator();

    ConfigurationParameter p = new ConfigurationParameter(st.next().trim());
    p.description = st.next().trim();
    p.promptMessage = st.next().trim();
    p.allowedValues = extractAllowedValues(st.next().trim());
    p.defaultValue = st.next().trim();
    p.valueToBeSaved = st.next().trim().equals("y");
    // The flag is set only when the name contains lower-case "password".
    p.password = p.name.contains("password");
    if (logger.isLoggable(Level.FINEST)) { logger.finest("Returning "+p+"..."); }     
    return p;
  }
  


  public static ConfigurationParameter create(String name, 
      String description, String prompt, List<String> allowedValues, String defaultValue) {
    
    return create(name, false, description, prompt, allowedValues, defaultValue);
  }
  
  
  public static ConfigurationParameter create(String name, boolean password,
      String description, String prompt, List<String> allowedValues, String defaultValue) {
    
    ConfigurationParameter pp = new ConfigurationParameter(name);
    
    pp.password = password;
    pp.description = description;
    pp.promptMessage = prompt;
    pp.allowedValues = allowedValues;
    pp.defaultValue = defaultValue;
    return pp;
  }
  
  
  public static ConfigurationParameter createYesNo(String name, 
      String description, boolean def) {
    
    List<String> allowedValues = new ArrayList<> ();
    allowedValues.add("y");
    allowedValues.add("n");
    
    // The description doubles as the prompt.
    return create(name, description, description, allowedValues, def ? "y" : "n");
  }
  


  /**
   * Returns null, meaning any value is allowed, for an empty field or an unusable enum. "Enum:" is
   * followed by a class name, and its constants are lower-cased. StringTokenizer drops empty
   * items, so "a,,b" gives [a, b] and "," gives an empty list that rejects every value.
   */
  private static List<String> extractAllowedValues(String nextToken) {
    nextToken = nextToken.trim();
    if (nextToken.isEmpty()) {
      return null;
    }
    
    if (nextToken.startsWith("Enum:")) {
      try {
        Class<?> allowedEnums = Class.forName(nextToken.substring(5));
        if (allowedEnums.isEnum()) {
          List<String> l = new ArrayList<> ();
          for (Object value : allowedEnums.getEnumConstants()) {
            l.add(value.toString().toLowerCase());
          }
          return l;
        } else {
          if (logger.isLoggable(Level.SEVERE)) { logger.severe("Enum for allowed values is not valid enum class"); }       
          return null;
        }
      } catch (ClassNotFoundException e) {
        if (logger.isLoggable(Level.SEVERE)) { logger.severe("Enum for allowed values not found"); }       
        return null;
      }
    }
    
    List<String> l = new ArrayList<> ();
    StringTokenizer st = new StringTokenizer(nextToken, ",");
    while (st.hasMoreTokens()) {
      String v = st.nextToken().trim();
      l.add(v);
      if (logger.isLoggable(Level.FINEST)) { logger.finest("value added: '"+v+"'"); }     
    }
    return l;
  }


  /**
   * Tells if this parameter has a non-blank user input other than "!".
   * @return true if there is such user input, false otherwise.
   */
  public boolean hasUserInput() {
    String ui = getUserInput();
    // "!" counts as no input.
    if (ui == null || ui.trim().length() <= 0 || ui.equals("!")) {
      return false;
    }
    return true;    
  }


  /**
   * Tells if this parameter has a non-blank default value.
   * @return true if there is such default value, false otherwise.
   */
  public boolean hasDefaultValue() {
    String v = getDefaultValue();
    return v != null && v.trim().length() > 0;
  }


  /**
   * Treats this parameter's default value as its user input. 
   */
  public void useDefault() {
    userInput = defaultValue;
  }


  @Override
  public String toString() {
    return "ConfigurationParameter [name=" + name + 
        ", promptMessage=" + promptMessage + 
        ", description=" + description + 
        ", allowedValues=" + allowedValues + 
        ", defaultValue=" + defaultValue + 
        ", password=" + password + 
        ", valueToBeSaved=" + valueToBeSaved + 
        ", userInput=" + userInput + "]";
  }


  /**
   * Tells if a value is allowed by this parameter.
   * @param value The value to test.
   * @return true if the value is allowed by this parameter, false otherwise.
   */
  public boolean isAllowedValue(String value) {
    if (allowedValues == null) {
      return true;
    }
    // The match is exact and case-sensitive, with no trimming.
    return allowedValues.contains(value);
  }


  public List<String> getOptionalValues() {
    return optionalValues;
  }


  public void setOptionalValues(List<String> optionalValues) {
    this.optionalValues = optionalValues;
  }
  
  
  public boolean isConfirmed() {
    return (getUserInput() != null) && getUserInput().equals("y");
  }


  @XmlElement
  private String name;
  @XmlElement
  private String promptMessage;
  @XmlElement
  private String description;
  @XmlElement
  private List<String> allowedValues;
  
  /**
   * Not bound to XML and not copied. It is only shown as a hint, never enforced.
   */
  private List<String> optionalValues;
  @XmlElement
  private String defaultValue;
  @XmlElement
  private boolean password;
  @XmlElement
  private boolean valueToBeSaved;

  private String userInput;

 
}
