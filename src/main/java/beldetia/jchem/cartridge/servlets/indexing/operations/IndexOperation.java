/*
 * Contract for a named index operation that runs and reports progress as work done out of total
 * work.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

public interface IndexOperation {

  String getOpName();

  void execute() throws Exception;
  
  int getTotalWork() throws Exception;
  
  int getSofar();
  
  long getProgressRefreshPeriod();
  
}
