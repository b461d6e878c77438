/*
 * Pairs a service implementation class with its remote object, which may be supplied at
 * construction or set later once created; toString shows both.
 */
package beldetia.jchem.cartridge.rmi.impl;

import java.rmi.Remote;

public class ClassAndRemoteWrapper {
    
    private final Class<?> classObj;
    /**
     * Null until a remote object is set; the only field that changes.
     */
    private Remote remoteObj;
    
    public ClassAndRemoteWrapper(Class<?> classObj) {
        this.classObj = classObj;
    }
    
    public ClassAndRemoteWrapper(Class<?> classObj, Remote remoteObj) {
        this.classObj = classObj;
        this.remoteObj = remoteObj;
    }
    
    public Class<?> getClassObj() {
        return classObj;
    }

    public Remote getRemoteObj() {
        return remoteObj;
    }

    public void setRemoteObj(Remote remoteObj) {
        this.remoteObj = remoteObj;
    }

    @Override
    public String toString() {
        return "ClassWithRemote [classObj=" + classObj + ", remoteObj=" + remoteObj + "]";
    }
    
}
