package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The exceptions that are passed on to the cartridge's code inside Oracle as they are, without being
 * turned into a plain <code>RemoteException</code> message.
 */
public class HandledExceptions {

    private static final List<Class<? extends Exception>> HANDLED_EXCEPTIONS = Collections.unmodifiableList(
            Arrays.<Class<? extends Exception>>asList(
                    WrongPassword.class,
                    JccSecurityException.class,
                    StructureFormatException.class,
                    EvaluationException.class,
                    VersionMismatchException.class,
                    IllegalOptionException.class,
                    DuplicateStructureException.class));

    private HandledExceptions() {
    }

    public static List<Class<? extends Exception>> getHandledExceptions() {
        return HANDLED_EXCEPTIONS;
    }
}
