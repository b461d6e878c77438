package beldetia.jchem.cartridge.servlets.indexing.indexers;

/**
 * The object to be passed into the IndexDataProducer and the processor
 *
 */
public interface IndexDataConsumer {

    /**
     * Consumes the record
     *
     * @param ir the record to be consumed
     */
    void consume(IndexEntry ir) throws Exception;

    /**
     * Frees resources occupied by the consumer
     */
    void close() throws Exception;

}
