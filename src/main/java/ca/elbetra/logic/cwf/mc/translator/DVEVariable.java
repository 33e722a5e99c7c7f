package ca.elbetra.logic.cwf.mc.translator;

import java.util.List;

/**
 * A variable for the generated DVE code. Entity-type instances are markers and never produce a
 * declaration.
 */
public class DVEVariable {

	/**
	 * varType is expected to be LOCAL or GLOBAL; the constructors do not check this.
	 */
	public final static int LOCAL = 0;
	public final static int GLOBAL = 1;

	private String varName;
	private String type;
	private String initialValue;
	private int varType;
	private boolean entityType = false;

	// This for identifying where this resides
	private String workflowName;
	private String taskName;
	private boolean preserved = false;

	/**
	 * Constructor of DVEVariable class.
	 * 
	 * @param varName
	 *            Name of the variable.
	 * @param type
	 *            :Type of the variable.
	 * @param initialValue
	 *            Initial value of the variable.
	 * @param varType
	 *            ::Type of the variable : Local or Global.
	 */
	public DVEVariable(String varName, String type, String initialValue,
			int varType) {
		this.varName = varName;
		this.type = type;
		this.initialValue = initialValue;
		this.varType = varType;
	}

	/**
	 * @param workFlowName
	 * @param taskName
	 */
	public void setTaskInformation(String workFlowName, String taskName) {
		// The first constructor leaves both values null until this is called.
		this.workflowName = workFlowName;
		this.taskName = taskName;
	}

	/**
	 * Constructor of DVEVariable class.
	 * 
	 * @param varName
	 *            Name of the variable.
	 * @param type
	 *            :Type of the variable.
	 * @param initialValue
	 *            Initial value of the variable.
	 * @param varType
	 *            ::Type of the variable : Local or Global.
	 * @param isEntityType
	 *            does this represent an entity -- makes this a marker variable
	 *            (i.e. never declare it!)
	 */

	public DVEVariable(String varName, String type, String initialValue,
			int varType, boolean isEntityType) {
		this.varName = varName;
		this.type = type;
		this.initialValue = initialValue;
		this.varType = varType;
		this.entityType = isEntityType;
	}

	/**
	 * Unlike DVETranslator.addIntoDVEVariable, this matches on name only and ignores varType.
	 */
	public static void addIntoListIfNotExists(List<DVEVariable> vars, DVEVariable newVar) {
		for (DVEVariable var : vars) {
			if (!var.getVarName().equals(newVar.getVarName())) {
				continue;
			}
			return;
		}
		vars.add(newVar);
	}

	public String getVariableStatement() {
		if (entityType) {
			return "";
		}
		// For example, type "int", name "x" and initial value "0" give "int x = 0;\n". A null
		// field appears as the text "null".
		return type + " " + varName + " = " + initialValue + ";\n";
	}

	/**
	 * Return a constant variable declaration statement describing this
	 * variable
	 * 
	 * @return constant variable declaration statement
	 */
	public String getConstDecl() {
		if (entityType) {
			return "";
		}
		// For example, name "count" gives a Java String constant whose value is its own name:
		// public static final String count = "count";
		return "\t\tpublic static final String " + varName +
				" = \"" + varName + "\";\n";
	}

	/**
	 * assemble a variable name from an entity and its associated property
	 * 
	 * @param eName
	 *            entity name
	 * @param beanProperty
	 *            name of a bean property (or merely data in entity)
	 * 
	 * @return assembled variable name
	 */
	public static String makeName(String eName, String beanProperty) {
		// For example, "order" and "total" give "order_total".
		return eName + "_" + beanProperty;
	}

	public int getVarType() {
		return varType;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	public boolean isEntityType() {
		return entityType;
	}

	public void setEntityType(boolean entityType) {
		this.entityType = entityType;
	}

	/**
	 * @param varType
	 *            the varType to set
	 */
	public void setVarType(int varType) {
		this.varType = varType;
	}

	/**
	 * @return the task name
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @param taskName
	 *            the task name to set
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @return the preserve flag
	 */
	public boolean isPreserved() {
		return preserved;
	}

	/**
	 * @param preserved
	 *            the preserve flag to set
	 */
	public void setPreserved(boolean preserved) {
		this.preserved = preserved;
	}

	/**
	 * @param workflowName
	 *            the workflowName to set
	 */
	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	/**
	 * @return the workflowName
	 */
	public String getWorkflowName() {
		return workflowName;
	}
}
