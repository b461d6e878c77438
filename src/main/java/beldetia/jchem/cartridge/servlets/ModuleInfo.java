/*
 * Pairs a module name with an action; create takes the name from a class's simple name, so
 * JcUtil.class gives "JcUtil".
 */
package beldetia.jchem.cartridge.servlets;

public class ModuleInfo {    

    public String moduleName;
    public String action;

    public ModuleInfo(String moduleName, String action) {
        super();
        this.moduleName = moduleName;
        this.action = action;
    }

    public static ModuleInfo create(Class<?> clazz, String action) {
        return new ModuleInfo(clazz.getSimpleName(), action);
    }

}
