package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.struc.Molecule;

/**
 * Receives the products of each reactant set of a reaction (streams them to the caller or inserts them into a
 * table), and frees its resources at the end.
 */
public interface ProductConsumer {

    void consume(Molecule[] products) throws Exception;

    void cleanup() throws Exception;
}
