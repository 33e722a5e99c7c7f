package ca.elbetra.logic.cwf.mc.translator;

import ca.elbetra.logic.cwf.ITranslator;
import ca.elbetra.logic.cwf.mc.optimizer.WfOptimizer;
import ca.elbetra.logic.gui.ShapesEditor;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.IOUtil;
import ca.elbetra.logic.gui.util.XMLTaskReaderWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

/**
 * This class will be invoked to do the translation of the whole process
 */
public class DVETranslator implements ITranslator {
	/**
	 * This must match the name declared in doTheTranslation and the one used by
	 * getWorkflowResetComposition.
	 */
	public static final String WORKFLOW_COMPOSITION = "_Workflow_Composition_Ok";

	private ShapesEditor shapesEditor;
	private List<DVEVariable> variableList = new ArrayList<DVEVariable>();
	private List<WorkflowProperty> properties;
	private Map<String, ShapesDiagram> contents = new HashMap<String, ShapesDiagram>();

	/**
	 * Creates a new translator for the workflow composition
	 * @param shapesEditor
	 * @throws FileNotFoundException
	 */
	public DVETranslator(ShapesEditor shapesEditor) throws FileNotFoundException {
		this.shapesEditor = shapesEditor;
		properties = shapesEditor.getAllWorkflowProperty();
	}
	
	/**
	 * This is the entry point for the translation.
	 */
	@Override
	public String doTheTranslation() throws ca.elbetra.logic.gui.exception.InternalError,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParseException,
			ParserConfigurationException, SAXException {
		/*
		 * We have to read in all the properties first
		 */
		readPropertiesForOptimization();
		// The optimizer works on contents, which readPropertiesForOptimization fills, so that call
		// must come first.
		WfOptimizer optimizer = new WfOptimizer(contents, variableList);
		// Only the first property's LTL file is read. An empty property list throws
		// IndexOutOfBoundsException here.
		optimizer.readLTLPropertyFile(properties.get(0));
		optimizer.optimize();
		String dveCode = "/*DVE Translation from CWML\n";
		dveCode += "Translation starts from root net\n";
		dveCode += "(c)2010 Sample Research Group\n";
		dveCode += "Sample Institute\n";
		dveCode += "Sample Province*/\n\n\n";
		String body = "";
		String varStmt = "";
		
		/*
		 * Reset the clone counter
		 */
		for(WorkflowProperty prop : properties){
			// Reading a workflow file increments its counter, so the counters are zeroed here.
			// During translation each subnet invocation then counts its clones from 1.
			prop.resetCloneCounter();
		}
		
		
		for (WorkflowProperty prop : properties) {
			if (!prop.isRootNetFlag()){
				continue;
			}
			// Set the translator in the diagram
			ShapesDiagram content = contents.get(prop
					.getWorkflowName());
			content.setTheTranslator(this);
			
			/*
			 * Make sure all the flags are reset
			 */
			refreshPreviousTranslationHistory(content);

			InputCondition theInputCondition = content.getInputCondition();
			if (theInputCondition == null) {
				throw new ca.elbetra.logic.gui.exception.InternalError(
						"No Input condition to start the translation");
			}
			// Root nets start with an empty context, no connection points and clone index 0.
			String code = theInputCondition.translateToDVE(new ArrayList<Shape>(), prop,
					null, null, null, null, null, 0, false);
			body += code;
		}
		System.out.println("Translation end");
		varStmt = "";
		// Declarations are assembled after the translation loop, so they cover every variable in
		// variableList up to this point. The composition flag starts at 1.
		varStmt += "int _Workflow_Composition_Ok = 1;\n";
		for (DVEVariable var : variableList) {
			varStmt += var.getVariableStatement();
		}

		dveCode += varStmt + "\n";
		dveCode += body;
		dveCode += "\nsystem async;";

		return dveCode;
	}

	/**
	 * @return the statement resetting the workflow composition flag
	 */
	public static String getWorkflowResetComposition() {
		// This gives "_Workflow_Composition_Ok = 0 ", with a trailing space and no semicolon.
		return DVETranslator.WORKFLOW_COMPOSITION + " = 0 ";

	}

	/**
	 * Translates the already read subnet workflow with the given name.
	 * @param subnetName
	 * @return the DVE code of the subnet
	 * @throws InternalError 
	 */
	@Override
	public String translateSubnet(String subnetName, WorkflowProperty invokingWorkflow, List<Shape> context, 
			String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail) throws ca.elbetra.logic.gui.exception.InternalError,
			FileNotFoundException, IOException, ParseException, CoreException,
			ClassNotFoundException, ParserConfigurationException, SAXException {
		String dveCode = "";
		String body = "";
		// Find out if the workflow exists
		for (WorkflowProperty prop : properties) {
			if(prop.getWorkflowName().equals(subnetName)){
				/*
				 * Check if it is recursive ie, pointing to itself.
				 */
				if(prop.getWorkflowName().equals(invokingWorkflow.getWorkflowName())){
					throw new ca.elbetra.logic.gui.exception.InternalError("There is a cycle around workflow "+ subnetName +". Cannot process cycle reference");
				}
				
				// Set the translator in the diagram
				ShapesDiagram content = contents.get(prop
						.getWorkflowName());
				content.setTheTranslator(this);
				
				/*
				 * Increment the clone counter
				 */
				prop.incrementCloneCounter();
				/*
				 * Make sure all the flags are reset
				 */
				refreshPreviousTranslationHistory(content);
				InputCondition theInputCondition = content.getInputCondition();
				if (theInputCondition == null) {
					throw new ca.elbetra.logic.gui.exception.InternalError(
							"No Input condition to start the translation");
				}
				String code = theInputCondition.translateToDVE(context, prop,
						cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, prop.getCloneCounter(), false);
				body += code;
			}
		}
		
		dveCode += body;
		return dveCode;
	}
	
	private ShapesDiagram readWorkflowFile(WorkflowProperty wProperty) throws FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException{
		/*
		 * Getting the workflow
		 */
		wProperty.incrementCloneCounter();
		String containerName = wProperty.getContainer();
		String workflowName = wProperty.getWorkflowName();
		// For example, workflow "Order" is read from "Order.cwf" in its container.
		String fileName = workflowName + "." + "cwf";
		IFile iFile = IOUtil.getIFile(containerName, fileName);
		ShapesDiagram content = XMLTaskReaderWriter.getContentFromXml(iFile);
		return content;
	}
	
	private void refreshPreviousTranslationHistory(ShapesDiagram content){
		content.resetTranslatedFlag();
	}
	
	/**
	 * A variable counts as a duplicate only if both its name and its varType match. The same name
	 * in LOCAL and GLOBAL scope is kept twice.
	 */
	public void addIntoDVEVariable(DVEVariable var){
		for(DVEVariable v : variableList){
			if(!v.getVarName().equals(var.getVarName())){
				continue;
			}
			if(v.getVarType() != var.getVarType()){
				continue;
			}
			return;
		}
		
		variableList.add(var);
	}
	
	public ShapesDiagram readPropertiesForOptimization() throws ca.elbetra.logic.gui.exception.InternalError,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParseException,
			ParserConfigurationException, SAXException {
		// This returns the last root net read, or null when no property is a root net.
		ShapesDiagram content = null;
		for (WorkflowProperty prop : properties) {
			if (!prop.isRootNetFlag()){
				continue;
			}
			
			System.out.println("Reading " + prop.getWorkflowName());
			// Set the translator in the diagram
			content = readWorkflowFile(prop);
			content.setTheTranslator(this);
			content.setTheProp(prop);
			contents.put(prop.getWorkflowName(), content);
			
			/*
			 * Make sure all the flags are reset
			 */
			refreshPreviousTranslationHistory(content);

			for (Shape node : content.getChildrenForOutlineView()) {
				node.readPropertiesForOptimization(prop);
		    }
		}
		return content;
	}
	
	public void readSubnetPropertiesForOptimization(String subnetName, WorkflowProperty invokingWorkflow) throws ca.elbetra.logic.gui.exception.InternalError, FileNotFoundException, IOException, ParseException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		/*
		 * See if it has been read
		 */
		if(contents.get(subnetName) != null){
			return;
		}
		
		for (WorkflowProperty prop : properties) {
			if(prop.getWorkflowName().equals(subnetName)){
				/*
				 * Check if it is recursive ie, pointing to itself.
				 */
				if(prop.getWorkflowName().equals(invokingWorkflow.getWorkflowName())){
					throw new ca.elbetra.logic.gui.exception.InternalError("There is a cycle around workflow "+ subnetName +". Cannot process cycle reference");
				}
				
				// Set the translator in the diagram
				System.out.println("Reading " + prop.getWorkflowName());

				ShapesDiagram content = readWorkflowFile(prop);
				
				content.setTheTranslator(this);
				content.setTheProp(prop);
				contents.put(prop.getWorkflowName(), content);
				
				/*
				 * Make sure all the flags are reset
				 */
				refreshPreviousTranslationHistory(content);
				for (Shape node : content.getChildrenForOutlineView()) {
					node.readPropertiesForOptimization(prop);
			    }
			}
		}
	}
}
