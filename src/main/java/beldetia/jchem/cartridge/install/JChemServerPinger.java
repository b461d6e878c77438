/*
 * Runs from the command line to probe one JChem Server, given its RMI locator as the first
 * argument, and reports the result as the process exit code. The status from
 * InstallUtil.checkJChemServer is compared by reference against InstallUtil's status constants,
 * giving 0 for current, 2 for none, 3 for unknown service or null, 1 for any other status and 4
 * when anything is thrown, including a missing argument.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;

/**
 * Tells whether a JChem Server is running or not.
 */
public class JChemServerPinger {

    public static void main(String[] args) {
        try {
            String rmiLocator = args[0];
            System.out.println("Trying " + rmiLocator);
            String status = InstallUtil.checkJChemServer(new RmiServerDesc(rmiLocator));
            if (status == InstallUtil.RUNNING_JCSRV_CURRENT) {
                System.exit(0);
            } else if (status == InstallUtil.RUNNING_JCSRV_NONE) {
                System.exit(2);
            } else if (status == InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE) {
                System.exit(3);
            } else if (status != null) {
                System.exit(1);
            } else {
                System.out.println("Unknown status: " + status);
                System.exit(3);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            System.exit(4);
        }
    }
}
