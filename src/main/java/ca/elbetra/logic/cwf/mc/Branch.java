/*
 * Holds one branch of a split as a number, a textual condition, an order number and a preserved
 * flag. Static helpers work on whole branch lists: sortBranch reorders them by order number. The
 * prepare methods turn a "true" condition into an empty one, and two of them then give empty
 * branches the negation of the other conditions.
 */
package ca.elbetra.logic.cwf.mc;

import ca.elbetra.logic.cwf.parser.MethodParser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Branch	{
	private int branchNumber;
	private String condition="";
	private int orderNumber;
	private boolean preserved = false;
	
	public Branch() {
	}

	/**
	 * Splits the condition on spaces, brackets, operators and punctuation, so "x1 >= 10 && flag"
	 * breaks into x1, 10 and flag. A token is kept only when MethodParser types it as IDENTIFIER
	 * and it is neither a number nor true or false, so 10 is always dropped.
	 */
	public List<String> getTokens() {
		List<String> tokens = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(condition, " []{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /");

		while ((st.hasMoreElements())) {
			String tok = st.nextToken();

			int tok_type = MethodParser.getTokenType(tok);
			// token type IDENTIFIER: identifier/reference, excluding numeric and boolean literals
			if (tok_type == MethodParser.IDENTIFIER){
				if (!MethodParser.isNumber(tok) && !tok.equals("true") && !tok.equals("false"))
					tokens.add(tok);
			}
		}
		return tokens;
		
	}
	public Branch(int branchNumber, String condition) {
		this.branchNumber = branchNumber;
		this.condition = condition.trim();
	}

	/**
	 * A non-numeric or null branch number is reported as InternalError rather than
	 * NumberFormatException.
	 */
	public Branch(String brNumber, String condition) throws ca.elbetra.logic.gui.exception.InternalError {
		try {
			this.branchNumber = Integer.parseInt(brNumber);
		} catch (NumberFormatException ne) {
			throw new ca.elbetra.logic.gui.exception.InternalError("Branch number is invalid");
		}
		this.condition = condition.trim();
	}

	public Branch(String brNumber, int orderNumber) throws ca.elbetra.logic.gui.exception.InternalError {
		try {
			this.branchNumber = Integer.parseInt(brNumber);
		} catch (NumberFormatException ne) {
			throw new ca.elbetra.logic.gui.exception.InternalError("Branch number is invalid");
		}
		this.orderNumber = orderNumber;
	}
	
	public int getBranchNumber() {
		return branchNumber;
	}

	public void setBranchNumber(int branchNumber) {
		this.branchNumber = branchNumber;
	}

	public String getCondition() {
		return condition;
	}

	/**
	 * Maps the literal "false" to "1 == 0". Other text is stored untrimmed, and null throws
	 * NullPointerException.
	 */
	public void setCondition(String condition) {
		if (condition.equals("false")){
			condition = "1 == 0";
		}
		this.condition = condition;
	}

	public String toString() {
		return "Branch Number : " + branchNumber + " Condition : " + condition;
	}
	
	public int getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}
	
	/**
	 * Drains the caller's list, which ends up empty. Each pass finds the lowest remaining order
	 * number and moves every branch with it across, keeping their relative order: orders 3, 1, 3
	 * give the 1 first, then both 3s. An empty list returns an empty result.
	 */
	public static List<Branch> sortBranch(List<Branch> branches){
		List<Branch> sortedBr = new ArrayList<Branch>();
		int minOrder = 10000;
		while (branches.size() > 0){
			minOrder = getMinOrderNumber(branches);
			for (int j = 0; j < branches.size(); j ++){
				Branch br = branches.get(j);
				if (br.getOrderNumber() == minOrder){
					sortedBr.add(br);
					branches.remove(br);
					// Steps back because remove shifted the next branch into slot j.
					-- j;
				}
			}
		}
		
		return sortedBr;
	}
	
	/**
	 * Throws IndexOutOfBoundsException on an empty list.
	 */
	public static int getMinOrderNumber(List<Branch> branches){
		int minNumber = branches.get(0).getOrderNumber();
		for (Branch br : branches){
			if (br.getOrderNumber() < minNumber){
				minNumber = br.getOrderNumber();
			}
		}
		return minNumber;
	}
	
	/**
	 * The first empty (or "true") branch becomes the default and receives the negated AND of the
	 * conditions before it: "a>1", "b<2", "" gives "0 == ((a>1) & (b<2)) ". Branches after the
	 * default are ignored.
	 */
	public static void prepareDefaultBranch(List<Branch> branches){
		String conditionStmt = "";
		// find default branch
		Branch defaultBr = null;
		for (Branch br : branches){
			if (br.getCondition().equals("true"))
				br.setCondition("");
			if (br.getCondition().length() <= 0) {
				defaultBr = br;
				break;
			}
			if (conditionStmt.length() > 0){
				conditionStmt += " & ";
			}
			conditionStmt += "(" + br.getCondition() + ")";
		}
		if (defaultBr == null)
			return;
		if (conditionStmt.length() > 0){
			conditionStmt = "0 == (" + conditionStmt + ") ";
			defaultBr.setCondition(conditionStmt);
		}
	}
	
	/**
	 * Every empty branch gets the negated OR of all non-empty conditions, so "a", "b" and two
	 * empty branches give both "0 == ((a) | (b)) ".
	 */
	public static void prepareDefaultBranchForOR(List<Branch> branches){
		String conditionStmt = "";
		for (Branch br : branches){
			if (br.getCondition().equals("true"))
				br.setCondition("");
			if (br.getCondition().length() > 0) {
			} else 
				continue;
			if (conditionStmt.length() > 0){
				conditionStmt += " | ";
			}
			conditionStmt += "(" + br.getCondition() + ")";
		}
		//If all conditions are empty ( i.e. true) then no need to prepare default branch
		if (conditionStmt.length() == 0)
			return;
		conditionStmt = "0 == (" + conditionStmt + ") ";
		for (Branch br : branches){
			if (br.getCondition().length() == 0) {
				br.setCondition(conditionStmt);
			} 
		}
	}
	
	public static void prepareBranchForINT(List<Branch> branches){
		for (Branch br : branches){
			if (br.getCondition().equals("true"))
				br.setCondition("");
		}
	}
	
	public static void main(String[] args){
		List<Branch> brs = new ArrayList<Branch>();
		Branch newBr = new Branch(1, "true");
		brs.add(newBr);
		Branch.prepareDefaultBranch(brs);
	}
	public boolean isPreserved() {
		return preserved;
	}
	public void setPreserved(boolean preserved) {
		this.preserved = preserved;
	}
}
