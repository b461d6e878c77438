/*
 * Checks that UserDefFuncImpl.single loads a JChemCartModule by class name, splits the parameter
 * string on the given separator and returns the module's doFunc result. Join echoes its argument
 * count and arguments, so each expected string shows exactly how the parameters were split.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import beldetia.jchem.cartridge.JChemCartModule;

import java.rmi.RemoteException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class UserDefFuncImplTest {

    /** A user-defined function: the number of its arguments and the arguments joined with '+'. */
    public static class Join implements JChemCartModule {
        @Override
        public Object doFunc(String[] args) {
            return args.length + ":" + String.join("+", args);
        }
    }

    private final UserDefFuncImpl userDefFunc = new UserDefFuncImpl();

    @Test
    void runsTheNamedModuleOnTheSplitParameters() throws Exception {
        // The trailing "##" yields an empty third argument instead of being dropped, hence "3:"
        // and the final "+".
        assertEquals("3:CCO+c1ccccc1+", userDefFunc.single(Join.class.getName(), "##", "CCO##c1ccccc1##"));
        // With a null separator the whole string is one argument, commas included.
        assertEquals("1:CCO,N", userDefFunc.single(Join.class.getName(), null, "CCO,N"));
        // An empty separator also gives one argument. The 10-second preemptive timeout makes a
        // split that never ends fail the test instead of hanging it.
        assertEquals("1:CCO,N", assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> userDefFunc.single(Join.class.getName(), "", "CCO,N")));
    }

    @Test
    void classThatIsNotAModuleIsRejected() {
        // String is not a JChemCartModule, so the call fails with a RemoteException.
        assertThrows(RemoteException.class, () -> userDefFunc.single(String.class.getName(), ",", "a,b"));
    }
}
