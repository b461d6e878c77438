/*
 * Stores a services configuration file and its content text, and passes the file's location to an
 * Evaluator. Both fields take part in equality and hashing, so both decide which pooled compiled
 * expressions are shared.
 */
package beldetia.jchem.cartridge.servlets.chemterms.config;

import beldetia.jep.Evaluator;

import java.io.File;
import java.io.IOException;

class MarvinServiceConfiguration {
    
    private final File file;
    private final String fileContent;

    MarvinServiceConfiguration(File marvinServiceConfigurationFile,
            String marvinServiceConfigurationFileContent)
            throws IOException {
        this.file = marvinServiceConfigurationFile;
        this.fileContent = marvinServiceConfigurationFileContent;
    }
    
    /**
     * Only the file is passed on: a null file sets a null path, otherwise the canonical path is
     * used, and resolving it can throw IOException. fileContent is not given to the evaluator
     * here.
     */
    public void configure(Evaluator evaluator) throws IOException {
        if(file == null) {
            evaluator.setServicesConfigurationPath(null);
        } else {
            evaluator.setServicesConfigurationPath(file.getCanonicalPath());
        }
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result
                + ((fileContent == null) ? 0 : fileContent.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MarvinServiceConfiguration other = (MarvinServiceConfiguration) obj;
        // File.equals compares abstract pathnames, so one file reached by different path strings
        // compares unequal here, even though configure resolves both to the same canonical path.
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (fileContent == null) {
            if (other.fileContent != null)
                return false;
        } else if (!fileContent.equals(other.fileContent))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return "MarvinServiceConfiguration [file=" + file + ", fileContent="
                + fileContent + "]";
    }
}
