/*
 * Runs a console dialogue that fills in ConfigurationParameter values. queryParameterValue builds
 * a prompt from the parameter and its allowed or optional values, reads one line, and asks again
 * with a warning until checkValue accepts the answer; it then stores the answer and records the
 * parameter. Recorded parameters live in allUserInput, which fills bracketed names in later
 * prompts and descriptions and is listed by displayUserInput. Value queries and
 * waitForUserToContinue share one lazily built reader, passwords go through a masking reader, and
 * end of input raises EOFException instead of prompting forever.
 */
package beldetia.jchem.cartridge.config.io;

import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.InstallationStatus;
import beldetia.jchem.cartridge.util.MaskingCmdLinePasswdReader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Command line user I/O.
 *
 */
public class CmdLineUserIO implements UserIO {
  private static final Logger logger = Logger.getLogger(CmdLineUserIO.class.getName());

  
  /**
   * Constructor: to be used if only the default streams are needed.
   */
  public CmdLineUserIO() {
    // empty
  }

  /**
   * Constructor: to be used if special streams are needed.
   */
  public CmdLineUserIO(InputStream inputStream, PrintStream outputStream,
      PrintStream errorStream) {
    // Field initializers run before this body, so a null argument keeps the System stream default.
    this.inputStream  = inputStream  == null ? this.inputStream  : inputStream;
    this.outputStream = outputStream == null ? this.outputStream : outputStream;
    this.errorStream  = errorStream  == null ? this.errorStream  : errorStream;
  }

  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#queryPassword(beldetia.jchem.cartridge.config.params.ConfigurationParameter)
   */
  public void queryPassword(ConfigurationParameter password) throws IOException {
    String pwd = null;
    // The prompt is built once, with bracketed parameter names replaced by answers already in
    // allUserInput.
    String prompt = password.getPromptMessageWithHint(allUserInput);
    while (pwd == null) {
      char[] pw = MaskingCmdLinePasswdReader.getPassword(inputStream, prompt+": ");
      if (pw != null) {
        pwd = new String(pw);
        break;
      }
      // the reader gives null only at the end of the input: asking again would never end
      throw new EOFException("Password is required! End of input at: " + prompt);
    }
    // This path never calls updateUserInput, so the password does not reach allUserInput and is
    // absent from listings and prompt substitution.
    password.setUserInput(pwd);
  }


  private String getValue(ConfigurationParameter pp) throws IOException {
    String prompt = "\n"+pp.getPromptMessageWithHint(allUserInput);
    String proposedInput = null;
    
    // Allowed values win over optional values, so at most one list is shown; for example, allowed
    // [y, n] adds " (y, n)".
    if (pp.getAllowedValues() != null) {
      prompt += getAvailableValues(pp.getAllowedValues());
    } else if (pp.getOptionalValues() != null)  {
      prompt += getAvailableValues(pp.getOptionalValues());
    }
    
    // An earlier answer is preferred over the default, and hasUserInput treats blank or "!" as no
    // answer; a default "y" gives "... (y, n) [y]: ".
    if (pp.hasUserInput()) {
      proposedInput = pp.getUserInput();
    } else if (pp.hasDefaultValue()) {
      proposedInput = pp.getDefaultValue();
    }
    
    if (proposedInput != null) {
      prompt += " ["+proposedInput+"]";
    }
    prompt += ": ";
    
    outputStream.print(prompt);
    String input = getStdInReader().readLine();
    if (input == null) {
      throw new EOFException("End of input at: " + prompt.trim());
    }
    // Only a truly empty line takes the proposed value; a line of spaces is kept and is validated
    // after trimming.
    if (input.isEmpty() && proposedInput != null) {
      input = proposedInput;
    }
    return input;
  }
  
  
  private String getAvailableValues(List<String> availableValues) {
    return " ("+clean(availableValues)+")";
  }
  
  
  /**
   * One reader is reused so that lines it has buffered ahead are not lost between calls.
   */
  private BufferedReader getStdInReader() {
    if (_stdinReader == null) {
      _stdinReader = new BufferedReader(new InputStreamReader(inputStream));
    }
    return _stdinReader;
  }

  
  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#queryParameterValue(beldetia.jchem.cartridge.config.params.ConfigurationParameter)
   */
  public void queryParameterValue(ConfigurationParameter p) throws IOException {
    if (p.isPassword()) {
      queryPassword(p);
      return;
    }
    
    String input = getValue(p);
    String msgOnInconclusiveInput = checkValue(p, input);
    // A non-null message means the input was help or invalid, so the message is shown and the
    // question is asked again.
    while (msgOnInconclusiveInput != null) {
      displayMessage(UserIO.MessageType.WARNING, msgOnInconclusiveInput);
      input = getValue(p);
      msgOnInconclusiveInput = checkValue(p, input);
    }
    // The trimmed value is stored, matching the trimmed value that checkValue validated.
    p.setUserInput(input.trim());
    updateUserInput(p);
  }



  private String checkValue(ConfigurationParameter pp, String v) {
    // "?" returns the description as the message, so the caller displays help and asks again.
    if (v.equals("?")) {   
      return pp.getDescription(allUserInput);
    }
    // An empty line reaches here only when nothing was proposed, for example a non-null default
    // that is empty or only spaces; that empty answer is accepted.
    if (v.isEmpty() && pp.getDefaultValue() != null) {
      return null;
    }
    if (pp.isAllowedValue(v.trim())) {
      return null;
    }
    // isAllowedValue accepts everything when the allowed list is null, so clean is only reached
    // with a list.
    return "Invalid value: "+v+". Allowed values: "+clean(pp.getAllowedValues());
  }



  /**
   * Strips the brackets from List.toString, turning [a, b] into "a, b".
   */
  private static String clean(List<String> allowedValues) {
    String s = allowedValues.toString();
    s = s.substring(1, s.length()-1);
    return s;
  }


  
  protected void updateUserInput(ConfigurationParameter pp) {
    // Removing by name and then appending keeps one entry per name and moves a re-answered
    // parameter to the end.
    allUserInput.removeIf(p -> p.getName().equals(pp.getName()));
    allUserInput.add(pp);
  }


  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#promptForYesNo(beldetia.jchem.cartridge.config.params.ConfigurationParameter)
   */
  public boolean promptForYesNo(ConfigurationParameter pp) throws IOException {
    queryParameterValue(pp);
    // True only when the stored answer is exactly "y".
    return pp.isConfirmed();
  }


  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#displayMessage(beldetia.jchem.cartridge.config.io.UserIO.MessageType, java.lang.String)
   */
  public void displayMessage(MessageType messageType, String message) {
    switch (messageType) {
    case INFO:  
      outputStream.println("\n====> "+message);
      logger.info(message);
      break;
    case WARNING:  
      outputStream.println("\n====> "+message);
      logger.warning(message);
      break;
    case ERROR:  
      outputStream.println("\n====> ERROR: "+message);
      logger.severe(message);
      break;
    }        
  }


  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#displayUserInput(java.lang.String)
   */
  public void displayUserInput(String message) {
    outputStream.println("\n\n"+message);
    outputStream.println("\nYou have entered the following parameters:");
    outputStream.println("==========================================\n");
    for (ConfigurationParameter pp : allUserInput) {
      if (!pp.isPassword()) {
        outputStream.println(pp.getPromptMessageWithHint(allUserInput)+": "+pp.getUserInput());
      }
    }
  }


  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#displayStatusMessage(java.lang.String, java.util.List)
   */
  public void displayStatusMessage(String opname, List<String> manualTasks) {
    // Writes to System.out directly, so an output stream passed to the constructor does not
    // receive these lines.
    System.out.println("\n\n"+opname+" completed with tasks left to be manually performed");
    displayMessage(UserIO.MessageType.WARNING, "You have to manually perform the following tasks:");
    // Tasks are numbered from 1 in list order.
    for (int i=0; i<manualTasks.size(); ++i) {
      String task = manualTasks.get(i);
      System.out.println("\n"+(i+1)+". "+task);
    }        
  }


  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#displayStatusMessage(java.lang.String, beldetia.jchem.cartridge.install.InstallationStatus)
   */
  public void displayStatusMessage(String opname, InstallationStatus status) {
    System.out.println("\n\n================================\n"+opname.toUpperCase()+
        " "+status.getDescription().toLowerCase()+".\n"+
        "================================\n\n");    
  }


  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#displayError(java.lang.Throwable)
   */
  public void displayError(Throwable throwable) {
    throwable.printStackTrace(errorStream);
  }


  /* (non-Javadoc)
   * @see beldetia.jchem.cartridge.config.io.UserIO#waitForUserToContinue()
   */
  public void waitForUserToContinue() throws IOException {
    // The line is read and discarded; at end of input readLine returns null and no exception is
    // raised.
    getStdInReader().readLine();
  }

  
  private BufferedReader _stdinReader;

  // the default input/output streams for the user
  private InputStream inputStream = System.in;
  private PrintStream outputStream = System.out;
  private PrintStream errorStream = System.err;

  /**
   * Accepted parameters in answer order, one per name.
   */
  private final List<ConfigurationParameter> allUserInput = new ArrayList<>();

  
}
