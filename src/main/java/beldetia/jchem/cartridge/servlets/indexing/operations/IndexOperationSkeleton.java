/*
 * IndexOperation whose execute does nothing. It keeps a name, an optional total work and a
 * progress count that subclasses advance through setSofar.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

public class IndexOperationSkeleton implements IndexOperation {

  private final String name;


  private int totalWork;
  private int sofar;

  /**
   * Total work stays 0 when it is not given.
   */
  public IndexOperationSkeleton(String name) {
    this.name = name;
  }

  public IndexOperationSkeleton(String name, int totalWork) {
    this.name = name;
    this.totalWork = totalWork;
  }


  @Override
  public int getSofar() {
    return sofar;
  }
  
  protected void setSofar(int sofar) {
    this.sofar = sofar;
  }

  @Override
  public String getOpName() {
    return name;
  }


  @Override
  public int getTotalWork() throws Exception {
    return totalWork;
  }

  @Override
  public long getProgressRefreshPeriod() {
    // Every instance reports a refresh period of 0.
    return 0;
  }

  @Override
  public void execute() throws Exception {
    
  }


}
