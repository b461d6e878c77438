/*
 * Forwards each batch of reaction products to a LinkedBlockingQueue instead of storing them. A
 * batch becomes either one dot-joined SMILES string or the output of JcUtil.exportProducts in
 * outFormat, which may receive product ids. There are no resources to release.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.formats.MolExporter;
import beldetia.jchem.cartridge.interop.reactor.SynthCodeInfo;
import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.struc.Molecule;

import java.util.concurrent.LinkedBlockingQueue;

public class StreamingConsumer implements ProductConsumer {

	private final SynthCodeInfo synthCodeInfo;

	private final boolean separateOutMols;

	private final String outFormat;

	/**
	 * Only the second constructor sets the queue; consume needs it to be non-null.
	 */
	private LinkedBlockingQueue<Object> lbq;

	private final boolean dotSeparatedSmilesProducts;

	public StreamingConsumer(SynthCodeInfo synthCodeInfo, boolean separateOutMol, String outFormat, boolean dotSeparatedSmilesProducts) {
		this.synthCodeInfo = synthCodeInfo;
		this.separateOutMols = separateOutMol;
		this.outFormat = outFormat;
		this.dotSeparatedSmilesProducts = dotSeparatedSmilesProducts;
	}

	public StreamingConsumer(LinkedBlockingQueue<Object> lbq, SynthCodeInfo synthCodeInfo, boolean separateOutMol, String outFormat, boolean dotSeparatedSmilesProducts) {
		this(synthCodeInfo, separateOutMol, outFormat, dotSeparatedSmilesProducts);
		this.lbq = lbq;
	}

	@Override
	public void cleanup() {
		//no resources are to be freed
	}

	@Override
	public void consume(Molecule[] products) throws Exception {
		String[] productIds = null;

		// Ids are computed only when separate molecules are written in the non-SMILES path,
		// otherwise they stay null.
		if (separateOutMols && !dotSeparatedSmilesProducts) {
			//we need the product IDs only if separate output
			//molecules are to be created
			productIds = synthCodeInfo.getProductIds(products);
		}

		// For example, products CCO and O become the single string "CCO.O"; outFormat is ignored
		// here.
		if (dotSeparatedSmilesProducts) {
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < products.length; i++) {
				Molecule molecule = products[i];
	            // always export in smiles
				String prod = MolExporter.exportToFormat(molecule, "smiles");
				if (buff.length() > 0) {
					buff.append(".");
				}
				buff.append(prod);
			}

			// put waits while a bounded queue is full.
			lbq.put(buff.toString());
		} else {
			JcUtil.exportProducts(lbq, products, outFormat, separateOutMols, productIds);
		}
	}

}
