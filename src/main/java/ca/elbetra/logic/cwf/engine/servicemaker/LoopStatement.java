/*
 * Accumulates the source text of a counted for loop from entries pairing a condition with
 * statements; createCondition or createNewStatement opens an entry and the other mutators extend
 * the latest one.
 */
package ca.elbetra.logic.cwf.engine.servicemaker;

import java.util.ArrayList;
import java.util.List;

public class LoopStatement{
	
	private int iteration = 0;
	private List<String> conditions;
	private List<String> statements;
	
	public LoopStatement( int iteration ){
		this.conditions = new ArrayList<String>();
		this.statements = new ArrayList<String>();
		this.iteration = iteration;
	}
	
	public void createCondition(String condition){
		conditions.add(condition);
		statements.add("");
	}
	
	public String toString(){
		// An iteration count of 0 emits nothing, even when entries exist.
		if( iteration == 0 ) return "";
		String code = "";
		code += "\t\tfor( int i = 1; i <= "+iteration+"; ++i){\n";
		for( int i=0; i<conditions.size(); ++i ){
			// A conditioned entry is wrapped in an if even with no statements; an entry with
			// neither emits nothing.
			if( conditions.get(i).length() > 0 ){
				code += "\t\tif ( "+conditions.get(i)+" ){";
				code += "\t\t\t"+statements.get(i);
				code += "\n\t\t}";
			}else if( statements.get(i).length() > 0 ){
				code += "\t\t\t"+statements.get(i);
			}
		}
		code += "\n\t\t}";
		
		return code;
	}
	
	
	public void createNewStatement( String stmt ){
		conditions.add("");
		statements.add( stmt );
	}
	
	public void addDecrStmt( String varName ){
		// Changes the latest entry, so one must exist first; on empty lists get(-1) throws
		// IndexOutOfBoundsException.
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tdecrValue(varMap, Constants."+varName+");";
		statements.set(statements.size()-1, currStatement);
	}
	
	public void addIncrStmt( String varName ){
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tincrValue(varMap, Constants."+varName+");";
		statements.set(statements.size()-1, currStatement);
	}
	
	public void appendCondition( String condition ){
		// Conditions join with a single &: appending b to a gives a & b.
		String currCond = getCurrentCondition();
		if( currCond.length() > 0 ){
			currCond += " & " + condition;
		}else{
			currCond = condition;
		}
		setCurrentCondition( currCond );
	}
	
	private void setCurrentCondition( String condition ){
		conditions.set(conditions.size()-1, condition);
	}
	
	public String getCurrentCondition(){
		return conditions.get(conditions.size()-1);
	}
	
}
