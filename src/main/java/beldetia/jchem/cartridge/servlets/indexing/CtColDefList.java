/*
 * Collects column definitions, each a name, a type and an expression, parsed from strings that
 * either give the name or leave it to be generated as chemterm plus the lowest free number. Names
 * are checked ignoring case against the columns given at construction and against those defined so
 * far. Definitions keep their insertion order and are read back as an array, as a
 * name-to-expression map or as one string joined by "!!!".
 */
package beldetia.jchem.cartridge.servlets.indexing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class CtColDefList {
    /**
     * Checked against upper-cased names, so it must hold names in upper case for a match; the set
     * given to the constructor is held as is.
     */
    private final Set<String> existingCtCols;
    private final Set<String> newlyDefinedColNames = new HashSet<String>();

    private final List<CtColDef> ctColDefs = new ArrayList<CtColDef>();

    public CtColDefList() {
        existingCtCols = new HashSet<String>();
    }

    public CtColDefList(Set<String> existingCtCols) {
        this.existingCtCols = existingCtCols;
    }

    public void addDefListStrings(String[] defListStrings, boolean hasColName) {
        if (defListStrings == null || defListStrings.length == 0)
            return;

        String colName = null;
        String colType = null;
        String expression = null;
        StringTokenizer tzer;
        for (int j = 0; j < defListStrings.length; j++) {
            String ctDefString = defListStrings[j];
            
            if (hasColName) {
                // add manually specified ct col defs
                tzer = new StringTokenizer(ctDefString, ";");
                colName = tzer.nextToken();
                colType = tzer.nextToken();
                // nextToken("") switches to an empty delimiter set and so returns everything left,
                // including the leading semicolon, which substring(1) drops: "c1;NUMBER;a;b" gives
                // name c1, type NUMBER and expression "a;b". With fewer than two semicolons a
                // nextToken call throws NoSuchElementException.
                expression = tzer.nextToken("").substring(1); // the rest, semicolons included
                if (existingCtCols.contains(colName.toUpperCase()))
                    throw new IllegalArgumentException("CT Column name already exists: " + colName);
                if (newlyDefinedColNames.contains(colName.toUpperCase()))
                    throw new IllegalArgumentException("Duplicate CT column name specification: " + colName);
                newlyDefinedColNames.add(colName.toUpperCase());
                // if everything is all right, add it
                ctColDefs.add(new CtColDef(colName, colType, expression)); 
            } else {                    
                // Only the first semicolon splits, so "NUMBER;a;b" gives type NUMBER and
                // expression "a;b"; with no semicolon indexOf returns -1 and substring throws
                // StringIndexOutOfBoundsException.
                int end = ctDefString.indexOf(';');
                colType = ctDefString.substring(0, end);
                expression = ctDefString.substring(end+1);
                colName = generateNextColName();
                
                // if everything is all right, add it
                ctColDefs.add(new CtColDef(colName, colType, expression));
            }
        }
    }
    
    /**
     * Returns the first of chemterm1, chemterm2 and so on that is taken by neither an existing nor
     * an already defined column; with CHEMTERM1 existing and chemterm2 defined it returns
     * chemterm3. It throws once the counter passes 10000 and the name is still taken.
     */
    private String generateNextColName() {
        int sanityLimit = 10000;
        int i = 1;
        String colname = "chemterm" + i;
        while (colnameExists(colname)) {
            i++;
            colname = "chemterm" + i;
            if (i > sanityLimit)
                throw new RuntimeException("Could not generate column name after "+sanityLimit + " iterations already having: "+this);
        }
        return colname;
    }
    
    private boolean colnameExists(String colname) {
        // check in existing
        if (existingCtCols.contains(colname.toUpperCase()))
            return true;
        
        // check in already defined
        for (Iterator<CtColDef> iter = ctColDefs.iterator(); iter.hasNext();) {
            CtColDef ctColDef = iter.next();
            if (ctColDef.colName.equalsIgnoreCase(colname))
                return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        // Each definition renders as name;type;expression, so two give for example
        // "a;N;x!!!b;N;y".
        StringBuilder b = new StringBuilder();
        for (Iterator<CtColDef> iterator = ctColDefs.iterator(); iterator.hasNext();) {
            CtColDef ctColDef = iterator.next();
            if (b.length() > 0) {
                b.append("!!!");
            }
            b.append(ctColDef.toString());
        }
        return b.toString();
    }
    
    public static class CtColDef {
        private final String colName;
        private final String colType;
        private final String expression;
        public CtColDef(String colName, String colType, String expression) {
            this.colName = colName;
            this.colType = colType;
            this.expression = expression;
        }
        @Override
        public String toString() {
            return colName + ";" + colType + ";" + expression;
        }
        public String getColName() {
            return colName;
        }
        public String getColType() {
            return colType;
        }
        public String getExpression() {
            return expression;
        }
    }
    
    public CtColDef[] toArray() {
        CtColDef[] array = new CtColDef[ctColDefs.size()];
        ctColDefs.toArray(array);
        return array;
    }
    
    /**
     * A HashMap keyed by column name, so its iteration order does not follow the list order.
     */
    public Map<String, String> toMap() {
        Map<String, String> ctMap = new HashMap<String, String>();
        for (CtColDef ctColDef : ctColDefs) {
            ctMap.put(ctColDef.colName, ctColDef.expression);
        }
        return ctMap;
    }
}
