package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

/**
 * Thrown by {@link Admin#execute(char[], String)} when the administrator password does not match.
 */
public class WrongPassword extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongPassword() {
        super("Wrong password");
    }
}
