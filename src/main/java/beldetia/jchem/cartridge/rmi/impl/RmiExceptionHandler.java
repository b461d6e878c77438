/*
 * Turns failures from remote calls into RemoteExceptions the RMI client can handle, and tells
 * whether the calling client runs on this host. handleError walks the cause chain; the first link
 * that matches a handled class or a convertible type is thrown at once, and otherwise one
 * RemoteException joining every link's message is thrown.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluationException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.HandledExceptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.hitfinder.CancelledOperationException;
import beldetia.nfunk.jep.ParseException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RmiExceptionHandler {
    private static final Logger logger = Logger.getLogger(RmiExceptionHandler.class.getName());

    private RmiExceptionHandler() {
    }

    /**
     * Never returns normally, since every path ends in a throw; the type parameter only lets
     * callers use it where a value is expected. Logging goes to this class's logger but depends on
     * the caller's SEVERE level.
     */
    public static <T> T handleError(Logger callerLogger, Throwable throwable) throws RemoteException {
        if (callerLogger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        }
        String throwMsg = "";
        Throwable cause = throwable;
        // Example: an IOException caused by a SQLException with no match gives
        // "java.io.IOException: m1; nested exception is: \n\tjava.sql.SQLException: m2".
        while (cause != null) {
            if (!throwMsg.equals("")) {
                throwMsg = throwMsg + "; nested exception is: \n\t";
            }
            throwMsg = throwMsg + cause.getClass().getName() + ": " + cause.getMessage();
            handleException(cause);
            cause = cause.getCause();
        }

        // An unmatched RemoteException is rethrown as is, keeping its type, instead of being
        // wrapped.
        if (throwable instanceof RemoteException) {
            throw (RemoteException) throwable;
        }
        throw new RemoteException(throwMsg);
    }

    private static void handleException(Throwable cause) throws RemoteException {
        // Matching is by exact class, so subclasses of a handled class fall through to
        // checkToConvert.
        for (Class<? extends Exception> handledException : HandledExceptions.getHandledExceptions()) {
            if (cause.getClass().equals(handledException)) {
                if (cause instanceof RemoteException) {
                    throw (RemoteException) cause;
                }
                throw new RemoteException(cause.getMessage(), cause);
            }
        }
        checkToConvert(cause);
    }

    /**
     * These checks use instanceof, so subclasses match too; any other type returns quietly and the
     * chain walk goes on.
     */
    private static void checkToConvert(Throwable cause) throws RemoteException {
        if (cause instanceof MolFormatException) {
            throw new StructureFormatException(cause);
        } else if (cause instanceof CancellationException) {
            throw new CancelledOperationException(cause.getMessage());
        } else if (cause instanceof EvaluationException || cause instanceof ParseException) {
            throw new beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvaluationException(cause.getMessage());
        }
    }

    /**
     * Must run inside an RMI call, or getClientHost throws ServerNotActiveException. The client
     * host is written into clientHost[0], so the array needs at least one slot; the result is true
     * when the client address equals any address of any local interface.
     */
    public static boolean isLocalClient(String[] clientHost) throws ServerNotActiveException, UnknownHostException, SocketException {
        logger.finest("BEGIN");
        clientHost[0] = UnicastRemoteObject.getClientHost();
        InetAddress clientInetAddress = InetAddress.getByName(clientHost[0]);
        logger.fine("checking " + clientInetAddress + "...");
        Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
        while (niEnum.hasMoreElements()) {
            NetworkInterface netif = niEnum.nextElement();
            logger.fine("...against " + netif + "...");
            Enumeration<InetAddress> iaEnum = netif.getInetAddresses();
            while (iaEnum.hasMoreElements()) {
                InetAddress localInetAddress = iaEnum.nextElement();
                logger.fine("...having " + localInetAddress + "...");
                if (clientInetAddress.equals(localInetAddress)) {
                    logger.fine(clientInetAddress + " equals " + localInetAddress);
                    return true;
                }
            }
        }
        return false;
    }

}
