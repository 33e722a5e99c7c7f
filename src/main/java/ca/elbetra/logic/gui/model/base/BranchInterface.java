package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.cwf.mc.Branch;

import java.util.List;

/**
 * A shape that chooses among outgoing branches, with the branch conditions and order read from
 * its task property file.
 */
public interface BranchInterface {

	public List<Branch> getBranches();
}
