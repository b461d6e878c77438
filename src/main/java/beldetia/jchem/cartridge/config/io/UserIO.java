package beldetia.jchem.cartridge.config.io;

import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.InstallationStatus;

import java.io.IOException;
import java.util.List;

/**
 * User I/O.
 *
 */
public interface UserIO {

  /**
   * Waits for the user to continue.
   * @throws IOException if there is an I/O problem on waiting
   */
  public void waitForUserToContinue() throws IOException;


  /**
   * Queries the user for a password. The input password is saved in the 
   * userInput member of parameter parameter. 
   * @param password The password (query message and input location).
   * @throws IOException if there is an I/O problem on waiting
   */
  public void queryPassword(ConfigurationParameter password) throws IOException;

  
  /**
   * Asks for a YES/NO question.
   * @param pp The yes/no parameter to ask for.
   * @return true or false depending on the user's choice (YES means true). 
   * @throws IOException if there is an I/O problem on waiting.
   */
  public boolean promptForYesNo(ConfigurationParameter pp) throws IOException;


  /**
   * Queries the user for the value of a parameter.
   * @param p The parameter.
   * @throws IOException If an I/O exception has occurred on user query.
   */
  public void queryParameterValue(ConfigurationParameter p) throws IOException;

  
  /**
   * The type of messages.
   */
  public enum MessageType {
    /**
     * CmdLineUserIO prints INFO and WARNING the same way and logs them at different levels. Its
     * switch prints nothing for a constant it does not list.
     */
    INFO, WARNING, ERROR
  };


  /**
   * Displays a message to the user.
   * @param messageType The type of the message.
   * @param message The message to display.
   */
  public void displayMessage(MessageType messageType, String message);


  /**
   * Displays the user's input of the current installation session.
   * @param message Message to precede the list of user inputs.
   */
  public void displayUserInput(String message);


  /**
   * Displays a status message.
   * @param opname The operation in course.
   * @param manualTasks The tasks necessary to be manually performed by the user.
   */
  public void displayStatusMessage(String opname, List<String> manualTasks);


  /**
   * Displays a status message.
   * @param opname The operation in course.
   * @param status The status of the operation: success, failure, etc.
   */
  public void displayStatusMessage(String opname, InstallationStatus status);


  /**
   * Displays an error message.
   * @param throwable The error
   */
  public void displayError(Throwable throwable);
}
