/*
 * Runs a user-defined function by loading a named module class, splitting a parameter string into
 * arguments and returning the module's result as a string. Failures are passed to
 * RmiExceptionHandler and reach the caller as RemoteExceptions.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.UserDefFunc;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class UserDefFuncImpl implements UserDefFunc {
    private static final Logger logger = Logger.getLogger(UserDefFuncImpl.class.getName());

    public String single(String className, String paramDelimiter, String params) throws RemoteException {
        try {
            return singleUc(className, paramDelimiter, params);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    public String singleUc(String className, String paramDelimiter, String params) throws Exception {
        // The class is loaded without initialization and must extend JChemCartModule, or
        // asSubclass throws ClassCastException.
        Class<? extends JChemCartModule> clazz = Class.forName(className, false, UserDefFuncImpl.class.getClassLoader())
                .asSubclass(JChemCartModule.class);
        List<String> argList = new ArrayList<>();
        // With a null or empty delimiter the whole parameter string becomes the single argument.
        if (paramDelimiter != null && !paramDelimiter.isEmpty()) {
            int idx = params.indexOf(paramDelimiter);
            while (idx > -1) {
                // Example: "a,b,,c" split on "," gives "a", "b", "", "c"; a trailing delimiter
                // leaves a final empty argument.
                argList.add(params.substring(0, idx));
                params = params.substring(idx + paramDelimiter.length());
                idx = params.indexOf(paramDelimiter);
            }
        }
        argList.add(params);
        String[] args = new String[argList.size()];
        for (int i = 0; i < argList.size(); i++) {
            args[i] = argList.get(i);
        }
        // The module needs a no-argument constructor, and a new instance is created for each call.
        JChemCartModule instance = clazz.getDeclaredConstructor().newInstance();
        return instance.doFunc(args).toString();
    }
}
