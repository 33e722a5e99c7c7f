/*
 * Builds the Java source text of one generated workflow service method from two parallel lists:
 * condition strings and statement strings. createCondition or createElseCondition opens a new slot
 * with an empty statement. The add...Stmt methods and appendCondition then extend the last slot,
 * so a slot must be opened before they are called. toString wraps the rendered slots in a method
 * that takes an instance id, while getStmtsOnly renders only the slots.
 */
package ca.elbetra.logic.cwf.engine.servicemaker;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMethod {
	/**
	 * conditions and statements always grow together, so index i in both describes one slot; an
	 * empty condition marks plain statements with no if around them.
	 */
	private List<String> conditions = new ArrayList<String>();
	private List<String> statements = new ArrayList<String>();
	private List<LoopStatement> loops = new ArrayList<LoopStatement>();
	private String methodName = "";
	
	/**
	 * When true, the generated body declares varMap, which every statement added by the add...Stmt
	 * helpers refers to.
	 */
	protected  boolean includeGetVarMapStmt = true;
	/**
	 * When true, the generated method declares a local flag and ends by checking it instead of
	 * throwing outright.
	 */
	protected boolean flagDeclared = false;

	// Renders this method as Java source code of a generated service method.
	@Override
	public String toString() {
		String body = "\n\tpublic void "+ this.getMethodName() +"(long instanceId)throws IlligalOperationException{\n";
		if(includeGetVarMapStmt)
			body += "\t\tMap<String, InstanceInfo> varMap = workflowEngineService.getVarMap(instanceId);\n";
		
		if(flagDeclared)	 
			body += "\t\tboolean flag = false;\n";
		
		
		// Each slot renders one of four ways: a non-empty, non-ELSE condition becomes an if block;
		// ELSE becomes an else block tied to the preceding if; an empty condition with a non-empty
		// statement becomes bare code; both empty render nothing. For conditions ["a>0","ELSE",""]
		// and statements ["x;","y;","z;"], this emits if ( a>0 ){x;} else {y;} z;.
		for(int i=0; i< conditions.size(); i++){			
			if(conditions.get(i).length() > 0 && !conditions.get(i).equals("ELSE")){
				body += "\n\t\tif ( " + conditions.get(i) + " ){";
				body += "\t\t\t" + statements.get(i);
				body +="\n\t\t}";
			}
			else if(conditions.get(i).length() > 0 && conditions.get(i).equals("ELSE")){
				body +="\n\t\telse {";
				body +="\t\t\t" + statements.get(i);
				body +="\n\t\t}";
			}
			else if(statements.get(i).length() > 0){
				body +="\n\t\t" + statements.get(i);
			}			
		}
		
		
		// With a flag, the method saves the task status and returns if any branch set flag,
		// otherwise it throws.
		if(flagDeclared){
			body+="\n\t\tif(flag == true){";
			body+="\n\t\t\tworkflowEngineService.updateTaskStatus(instanceId, varMap);";
			body+="\n\t\t\treturn;";
			body+="\n\t\t}";
			body+="\n\t\telse";
			body+="\n\t\t\tthrow new IlligalOperationException(\"Error executing workflow. Operation "+ this.getMethodName() +" is not allowed right now.\");";
		}
		else{
			// Without a flag, the generated method always ends in this throw, so only a branch
			// that returns earlier completes normally.
			body+="\n\t\t\tthrow new IlligalOperationException(\"Error executing workflow. Operation "+ this.getMethodName() +" is not allowed right now.\");";
		}
		
		body +="\n\t}";

		return body;
	}
	
	/**
	 * Uses the same slot rendering as toString but adds no method header, varMap, flag or closing
	 * logic.
	 */
	public String getStmtsOnly(){
		String body = "";		
		
		for(int i=0; i< conditions.size(); i++){			
			if(conditions.get(i).length() > 0 && !conditions.get(i).equals("ELSE")){
				body += "\n\t\tif ( " + conditions.get(i) + " ){\n";
				body += "\t\t\t" + statements.get(i);
				body +="\n\t\t}";
			}
			else if(conditions.get(i).length() > 0 && conditions.get(i).equals("ELSE")){
				body +="\n\t\telse {";
				body +="\t\t\t" + statements.get(i);
				body +="\n\t\t}";
			}
			else if(statements.get(i).length() > 0){
				body +="\n\t\t" + statements.get(i);
			}			
		}
		
		return body;
	}
	
	public LoopStatement createLoopStatement(int iteration){
		return new LoopStatement(iteration);
	}
	

	public void createCondition(String condition){
		conditions.add(condition) ;
		statements.add("");
	}
	
	public void addSetFlagStmt(){
		// Appends to the last slot; with no slot opened yet, statements.size()-1 is -1 and get
		// throws IndexOutOfBoundsException.
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tflag = true;";

		statements.set(statements.size()-1, currStatement);
	}
	
	public void addAnotherStmt(String stmt){
		String currStatement = statements.get(statements.size()-1);
		currStatement += stmt;

		statements.set(statements.size()-1, currStatement);
	}
	
	// "ELSE" marks a condition slot that is rendered as an else block.
	public void createElseCondition(){
		conditions.add("ELSE");
		statements.add("");
	}
	
	public void addReturnStmtOnly(){
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\treturn;";
		
		statements.set(statements.size()-1, currStatement);
	}
	
	public void addReturnStmt(){
		String currStatement = statements.get(statements.size()-1);
		// Saves the task status before returning, matching the success path of the flag check in
		// toString.
		currStatement += "\n\t\t\tworkflowEngineService.updateTaskStatus(instanceId, varMap);";
		currStatement += "\n\t\t\treturn;";
		
		statements.set(statements.size()-1, currStatement);
	}
	
	public void addUnloadInstanceStmt(){
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tworkflowEngineService.unloadInstance(instanceId, varMap);";		
		statements.set(statements.size()-1, currStatement);
	}
	
	
	public void addSetStmt(String varName, Integer value){
		String currStatement = statements.get(statements.size()-1);
		// For example, addSetStmt("X", 3) appends setValue(varMap, Constants.X, 3);.
		currStatement += "\n\t\t\tsetValue(varMap, " + this.constStmt(varName) +  ", " + value + ");";
		statements.set(statements.size()-1, currStatement);
	}
	
	public void addSetStmt(String varName){
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tsetValue(varMap, " + this.constStmt(varName) +  ");";
		statements.set(statements.size()-1, currStatement);
	}
	
	public void addResetStmt(String varName){
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tresetValue(varMap, " + this.constStmt(varName) +  ");";
		statements.set(statements.size()-1, currStatement);
	}
	
	public void addDecrStmt(String varName){
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tdecrValue(varMap, " + this.constStmt(varName) +  ");";
		statements.set(statements.size()-1, currStatement);
	}
	
	public void addIncrStmt(String varName){
		String currStatement = statements.get(statements.size()-1);
		currStatement += "\n\t\t\tincrValue(varMap, " + this.constStmt(varName) +  ");";
		statements.set(statements.size()-1, currStatement);
	}
	
	public void appendCondition(String condition){
		String currCond =  getCurrentCondition();
		
		// Joins onto the current slot's condition with " & ", or takes the new one if it is still
		// empty, so "a" then "b" yields "a & b".
		if(currCond.length()> 0){
			currCond += " & " + condition;
		}
		else{
			currCond = condition;
		}
		
		setCurrentCondition(currCond);
	}
	
	private void setCurrentCondition(String condition){
		conditions.set(conditions.size()-1, condition);	
	}
	
	public String getCurrentCondition(){
		return conditions.get(conditions.size()-1);		
	}
	
	
	/**
	 * Makes generated code refer to a field of a Constants class rather than a literal name.
	 */
	public String constStmt(String varName){
		return "Constants." + varName;
	}
	
	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public boolean isFlagDeclared() {
		return flagDeclared;
	}

	public void setFlagDeclared(boolean flagDeclared) {
		this.flagDeclared = flagDeclared;
	}
}
