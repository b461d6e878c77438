package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.interop.reactor.SynthCodeInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

/**
 * Base for consumers that store each product as one database row; subclasses open the connection
 * handler ch and write the row.
 */
public abstract class DbInsertConsumer implements ProductConsumer {

	/**
	 * User credentials for database connection
	 */
	protected SessionInfo userInfo;

	/**
	 * The name of the db table to insert into
	 */
	protected String tableName;

	protected String outFormat;

	/**
	 * How to obtain the product id
	 */
	protected SynthCodeInfo synthCodeInfo;

	/**
	 * The name of the column where product id's should be stored
	 */
	protected String productIdColName;

	protected ConnectionHandler ch;

	protected DbInsertConsumer(SessionInfo userInfo, String tableName, String outFormat, String productIdColName, SynthCodeInfo synthCodeInfo) throws Exception {
		this.userInfo = userInfo;
		this.tableName = tableName;
		this.outFormat = outFormat;
		this.productIdColName = productIdColName;
		this.synthCodeInfo = synthCodeInfo;
	}

	@Override
	public void consume(Molecule[] products) throws Exception {
		// Ids are produced for the whole batch and matched to products by index, so the returned
		// array must be at least as long as products.
		String[] productIds = synthCodeInfo.getProductIds(products);

		for (int i = 0; i < products.length; i++) {
			insertProduct(products[i], productIds[i]);
		}
	}

	/**
	 * Inserts the given product into the target db table
	 * @param product
	 * @param productId
	 * @throws Exception
	 */
	public abstract void insertProduct(Molecule product, String productId) throws Exception;

}
