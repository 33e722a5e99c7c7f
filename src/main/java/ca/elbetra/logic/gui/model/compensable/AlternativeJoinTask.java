package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.CompensableJoinTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * A compensable task that represents an alternative join.
 */
public class AlternativeJoinTask extends CompensableJoinTask {

    public static final String TYPE = "AlternativeJoinTask";
    private static final Image JOIN_TASK_ICON = createImage("icons/iconaltjoin.png");  //$NON-NLS-1$

	//serial version id
	private static final long serialVersionUID = 1L;


	public AlternativeJoinTask(final ShapesDiagram container, String labelString) {
        super(container, labelString);
    }


    @Override
    public String getType() {
        return TYPE;
    }


    @Override
    public Image getIcon() {
        return JOIN_TASK_ICON;
    }
    
    public static Image getImage() {
        return JOIN_TASK_ICON;
    }

    
    @Override
    public String toString() {
        return getTaskLabel().getLabelString();
    }


	@Override
	public String translateToDVE(final List<Shape> context, WorkflowProperty wfProperty, 
			String cmpStart, String cmpEnd, 
			String cmpAbtStart, String cmpAbtEnd, 
			String cmpFail, int cloneCounter,  boolean isFirstCmpableTask) 
					throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

		// Init stuff
		if (isTranslated()) {
			// A node reached through several sources is emitted only once; later visits add
			// nothing.
			return ""; //$NON-NLS-1$
		}
		
		// The flag is set before the targets are translated, so a path that loops back here
		// returns "" instead of recursing without end.
		setTranslated(true);
		
		String dveCode = "";
		String body = "";

		
		// create and initialize state variables
		addDVEStateVariable("tr");
		setInitialState("tr");		
		
		// begin body
		body += "trans" + "\n";
		
		// create a list of source nodes
		List<Shape> sourceNodes = this.getSourceNodes();
		
		// take the first target node
		Shape targetNode = this.getTargetNodes().get(0);

		List<String> vars;
	    vars = getLocalMemoryVariables(sourceNodes);
	    
	    //adds all the NODE and FORKs local variables to the DVE local variables for processing.
		addIntoLocalDVEVariables(vars, "int", "0");
		
		//Create global variable  continuations i.e., suc(K)
		addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
		
		// One abort counter per source index, so abt(i) always pairs with sourceNodes.get(i).
		for(int i=0; i<sourceNodes.size(); i++){
			//Create global variable abortions i.e., abt(X)
			addIntoGlobalDVEVariables(this.getAbt(i), "int", "0");
		}
        
		List<String> allLines = new ArrayList<String>();

		
		List<String> lines = new ArrayList<String>();
		
		
		String line="";
		String guard = "";
		String effect = "";
		
		// if the control reaches here due to a transaction
		if(isContextReal(context)){
			//then refresh all local memories
			for(int i=0; i<sourceNodes.size(); i++){
				
				// Any single source with a pending continuation fires the join. For example, with
				// three sources there are three alternative transitions, each consuming one unit
				// of its own source's counter and adding one to this join's suc.
				guard = chkContextOk(context) 
						+ " & "
						+ sourceNodes.get(i).getSuc(this)
						+" > 0";
				
				effect = refreshLocalMemory(vars)
						+", "
						+incrVar(sourceNodes.get(i).getMem())+", "
						+decrVar(sourceNodes.get(i).getSuc(this))+" , "
						+isWinningSpecCompetition(targetNode)+incrVar(this.getSuc());
				
				lines = getTxLines("tr",
		                "tr",
		                guard,
		                effect);
								
				allLines.addAll(lines);
				
			}	
			
			//Form k abort X
			for(int i=0; i<sourceNodes.size(); i++){
				// Under an aborting context, a source's continuation is consumed and turned into
				// that source's abort counter instead of reaching suc.
				guard = chkContextAbt(context) 
						+ " & "
						+ sourceNodes.get(i).getSuc(this)+" > 0";
				
				effect = decrVar(sourceNodes.get(i).getSuc(this))+", "
						+incrVar(this.getAbt(i));
				
				lines = getAbtTxLines("tr",
			                "tr",
			                guard,
			                effect);
				
				allLines.addAll(lines);
			}
								
		}else{// form K deny X but no propagation
			for(int i=0; i<sourceNodes.size(); i++){	
				
				// With no real context there is no context check and no abort path; only the
				// continuation is consumed.
				guard = sourceNodes.get(i).getSuc(this)+" > 0";
		
				effect = refreshLocalMemory(vars)+", "
						+decrVar(sourceNodes.get(i).getSuc(this))+", "
						+incrVar(sourceNodes.get(i).getMem())+", "
						+incrVar(this.getSuc());
				
				lines = getTxLines("tr",
		                "tr",
		                guard,
		                effect);
				
				allLines.addAll(lines);
			}
		}
		
		//Handles X Abort K
		if(Utility.isCompensableTask(targetNode)){
			System.out.println(",");
			String code = "";
			for(int i=0; i<sourceNodes.size(); i++){
				guard = targetNode.getRAbt(this)+" > 0"
						+" & "
						+sourceNodes.get(i).getMem()+" > 0";
				
				effect = refreshLocalMemory(vars)
						+", "+ incrVar(this.getAbt(i))
						+", "+decrVar(targetNode.getRAbt(this));
				
				lines = getAbtTxLines("tr",
			                "tr",guard,
			                effect);
				
				allLines.addAll(lines);
			}			
		}
		
		// Transitions are separated by ",\n" with none after the last. If there are none, the body
		// is just "trans\n;\n".
		for(int i=0; i< allLines.size(); i++){
			body += allLines.get(i);			
			if((i+1)<allLines.size()){
				body += ",\n";
			}
		}
		
		body += ";\n";
		
		//footer generation
		body+= getFooterDVE();
				
		
		//header generation
		dveCode+=getHeaderDVE();
		
		
		// third line: declare state variables
		dveCode += getDVEStateVariableStmt();
		
		dveCode += body;
		
		// translate the target nodes, skipping join tasks, and compose the proctype
		final List<Shape> targetNodes = this.getTargetNodes();
		
		// Join targets are skipped here; only the remaining targets add their code after this
		// process.
		for(Shape target : targetNodes){
			if(target instanceof CompensableJoinTask){
				continue;
			}
			// false, because a target reached from this join is never the first compensable task.
			dveCode += target.translateToDVE(context, 
											 wfProperty, 
											 cmpStart, 
											 cmpEnd, 
											 cmpAbtStart, 
											 cmpAbtEnd, 
											 cmpFail, 
											 cloneCounter, 
											 false);	
		}		
		return dveCode;		
	}
	
	
	
	@Override
	public String translateToJava(final List<Shape> context, final WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) 
	  throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException
	{
		// Init stuff
		if (isTranslated()) {
			return ""; //$NON-NLS-1$
		}
		
		setTranslated(true);
		
		readPropertiesFile(wfProperty);
		
		//the variable below needs to be generated per model object.
		String javaCode = getHeaderJava(true, false, false, false, false, false);
		
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		MethodAbort mabort = new MethodAbort();
		
		// create a list of source nodes
		List<Shape> sourceNodes = this.getSourceNodes();
		
		// take the first target node
		Shape targetNode = this.getTargetNodes().get(0);

		List<String> vars;
	    vars = getLocalMemoryVariables(sourceNodes);
	    
	    //adds all the NODE and FORKs local variables to the DVE global variables for processing.
		for(int i=0; i< vars.size(); i++){
			// Unlike the DVE translation, local memory variables are registered as globals here.
			addIntoGlobalDVEVariables(vars.get(i), "int", "0");
	    }
		
		//Create global variable  continuations i.e., suc(K)
		addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
		
		for(int i=0; i<sourceNodes.size(); i++){
			//Create global variable abortions i.e., abt(X)
			addIntoGlobalDVEVariables(this.getAbt(i), "int", "0");
		}
		
		
		String guard = "";
		
		/*The alternative join task receives messages from multiple tasks (from different routes) but performs only one action. 
		 * */
		
		if(isContextReal(context)){
			
		    //Form k send Y(context) to X
			for(int i=0; i<sourceNodes.size(); i++){
				// The same guard goes to the operation list and to the action method, so each
				// offered "_ACTION" has a matching branch. Each branch ends in a return, in line
				// with the single action noted above.
				guard = chkContextOkJ(context)+" & "+ mapStmt(sourceNodes.get(i).getSuc(this)," > 0");
				
				mao.createCondition(guard, "_ACTION");
				
				maction.createCondition(guard);
				
				refreshLocalMemory(vars, maction);
				maction.addIncrStmt(sourceNodes.get(i).getMem());
				maction.addDecrStmt(sourceNodes.get(i).getSuc(this));
				isWinningSpecCompetitionJ(targetNode, maction);
				maction.addIncrStmt(this.getSuc());
				
				maction.addReturnStmt();	
			}
			
			for(int i=0; i<sourceNodes.size(); i++){
				
				guard = chkContextAbtJ(context) 
						+ " & "
						+ mapStmt(sourceNodes.get(i).getSuc(this)," > 0");
		
				// Abort guards are listed as "_ABORT" and mirrored in the abort method.
				mao.createCondition(guard, "_ABORT");
				
				mabort.createCondition(guard);
				mabort.addDecrStmt(sourceNodes.get(i).getSuc(this));
				mabort.addIncrStmt(this.getAbt(i));
				
				mabort.addReturnStmt();	
				
			}
			
		}else{
			
			// form K deny X but no propagation
			for(int i=0; i<sourceNodes.size(); i++){
				guard = mapStmt(sourceNodes.get(i).getSuc(this)," > 0");
				
				mao.createCondition(guard, "_ACTION");
				maction.createCondition(guard);
				refreshLocalMemory(vars, maction);
				maction.addDecrStmt(sourceNodes.get(i).getSuc(this));
				maction.addIncrStmt(sourceNodes.get(i).getMem());
				maction.addIncrStmt(this.getSuc());
				
				maction.addReturnStmt();
			}
			
		}
			//Handles X Abort K
			if(Utility.isCompensableTask(targetNode)){
				
				for(int i=0; i<sourceNodes.size(); i++){
					// Same compensable-target abort as in the DVE translation, but emitted into
					// the abort method.
					guard = mapStmt(targetNode.getRAbt(this),
							" > 0 ")
							+ " & "
							+mapStmt(sourceNodes.get(i).getMem()," > 0");
					
					mao.createCondition(guard, "_ABORT");					
					mabort.createCondition(guard);
					
					refreshLocalMemory(vars,mabort);
					mabort.addIncrStmt(this.getAbt(i));
					mabort.addDecrStmt(targetNode.getRAbt(this));
					
					mabort.addReturnStmt();	
				}
				
			}		
			
   	    //method call to generate remaining method content in the .java file
		javaCode+=mao.toString();
		// Methods are appended in order: available operations, action, abort, then footer.
		javaCode+=maction.toString();
		javaCode+=mabort.toString();
		
		javaCode+=getFooterJava();
		
		//populate the java code in the java_service file.
		createJavaServiceFile(javaCode);
		
		// The returned string is the application context tag plus the targets' tags; the generated
		// Java goes only to the service file.
		String appContextTag = getAppContextTag();
		
		// translate the target nodes, skipping join tasks
		final List<Shape> targetNodes = this.getTargetNodes();
		
		for(Shape target : targetNodes){
			if(target instanceof CompensableJoinTask){
				continue;
			}
			appContextTag+=target.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);	
		}		
		
		return appContextTag;
	}	

}
