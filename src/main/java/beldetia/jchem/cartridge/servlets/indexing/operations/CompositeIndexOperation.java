/*
 * Runs a list of index operations in order while presenting them as a single operation for
 * progress reporting. The volatile current field names the running operation and supplies the name
 * and refresh period to readers on other threads.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CompositeIndexOperation implements IndexOperation {
	
	private final List<IndexOperation> work = new ArrayList<IndexOperation>();
	
	private Integer totalWork; // cached total number of work units
	
	private volatile IndexOperation current = new IndexOperationSkeleton("Not yet started");

	public void add(IndexOperation i){
		if(i == null) return;
		work.add(i);
	}
	
	public void add(Collection<IndexOperation> operationList) {
		work.addAll(operationList);
	}

	@Override
	public int getSofar() {
		int sofar = 0;
		// Sums progress up to and including the running operation. With A at 10, current B at 4
		// and C after it, the result is 14. Before start and after finish, current is not in the
		// list, so every operation is summed.
		for(IndexOperation op: work){
			sofar += op.getSofar();
			if(op == current) break; // do not overestimate due to combined half done workGroups 
		}
		return sofar;
	}

	@Override
	public String getOpName() {
		return current.getOpName();
	}

	@Override
	public int getTotalWork() throws Exception {
		// Computed on the first call and cached, so operations added afterwards are not counted.
		if(totalWork == null){
			int total = 0;
			for(IndexOperation op: work){
				total += op.getTotalWork();
			}
			totalWork = total;
		}
		return totalWork;
	}

	@Override
	public void execute() throws Exception {
		try {
			Iterator<IndexOperation> i = work.iterator();
			while(i.hasNext()){
				current  = i.next();
				current.execute();
			}
		} finally {
			current = new IndexOperationSkeleton("finished");
		}
	}
	
	public int size() {
		return work.size();
	}

	@Override
	public long getProgressRefreshPeriod() {
		return current.getProgressRefreshPeriod();
 	}

}
