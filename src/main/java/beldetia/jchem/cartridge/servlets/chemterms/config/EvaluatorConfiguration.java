/*
 * Wraps a MarvinServiceConfiguration and passes configure on to it, which sets an Evaluator's
 * services configuration path. equals and hashCode depend only on the wrapped object, so
 * configurations built from the same file and content count as the same key inside ChemJepFactory.
 */
package beldetia.jchem.cartridge.servlets.chemterms.config;

import beldetia.jep.Evaluator;

import java.io.File;
import java.io.IOException;

public class EvaluatorConfiguration {
    
    private final MarvinServiceConfiguration marvinServiceConfiguration;

    /**
     * Either argument may be null; with a null file, configure sets a null services path on the
     * evaluator.
     */
    public EvaluatorConfiguration(File marvinServiceConfigurationFile,
            String marvinServiceConfigurationFileContent) throws IOException {
        this.marvinServiceConfiguration = new MarvinServiceConfiguration(
                marvinServiceConfigurationFile,
                marvinServiceConfigurationFileContent);
    }
    
    /**
     * Can throw IOException while resolving the file's canonical path.
     */
    public void configure(Evaluator evaluator) throws IOException {
        marvinServiceConfiguration.configure(evaluator);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((marvinServiceConfiguration == null) ? 0
                        : marvinServiceConfiguration.hashCode());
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
        EvaluatorConfiguration other = (EvaluatorConfiguration) obj;
        if (marvinServiceConfiguration == null) {
            if (other.marvinServiceConfiguration != null)
                return false;
        } else if (!marvinServiceConfiguration
                .equals(other.marvinServiceConfiguration))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return "EvaluatorConfiguration [marvinServiceConfiguration="
                + marvinServiceConfiguration + "]";
    }
}
