/*
 * Builds the source of a generated getAvailableOperations method from pairs of a condition and an
 * operation expression added by createCondition, with appendCondition extending the latest
 * condition.
 */
package ca.elbetra.logic.cwf.engine.servicemaker;

import java.util.ArrayList;
import java.util.List;

public class MethodAvailableOperation{

	public static final String OP_ACTION = "_ACTION";
	public static final String OP_ABORT = "_ABORT";
	public static final String OP_FAIL = "_FAIL";
	public static final String OP_FINISHED = "_FINISHED";
	public static final String OP_CMP_ACTION = "_CMP_ACTION";
	public static final String OP_CMP_ABORT = "_CMP_ABORT";
	
	private List<String> conditions;
	private List<String> operations;
	
	public MethodAvailableOperation(){
		this.conditions = new ArrayList<String>();
		this.operations = new ArrayList<String>();
	}

	public String toString(){
		// The emitted method uses List, ArrayList, Map and InstanceInfo unqualified, so the class
		// receiving this text needs those imports.
		String body = "\n\tpublic final List<String> getAvailableOperations(long instanceId, Map<String, InstanceInfo> varMap){\n";
		body += "\t\tList<String> ops = new ArrayList<String>();\n";
		
		for( int i=0; i<conditions.size(); ++i ){
			// An empty condition makes the ops.add unconditional; the operation text is pasted as
			// a Java expression, such as a quoted literal.
			if( conditions.get(i).length() > 0 ){
				body += "\n\t\tif ( "+conditions.get(i)+" )\n";
			}
			body += "\t\t\t\tops.add( "+operations.get(i)+" );";
		}
		
		body += "\n\t\treturn ops;\n\t}";
		
		return body;
	}
	
	public void createCondition(String condition, String operation){
		conditions.add(condition);
		operations.add(operation);
	}
	
	public void appendCondition( String condition ){
		// Needs at least one pair, or get(-1) throws; conditions join with &, so appending b to a
		// gives a & b.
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
