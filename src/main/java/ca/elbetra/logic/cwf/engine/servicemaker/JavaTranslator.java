/*
 * Turns the workflow diagrams known to a shapes editor into a generated Java service project.
 * doTheTranslation reads every workflow flagged as root net, resets its translated flags, hands
 * the diagram this translator and asks its input condition to translate itself, concatenating the
 * application-context tags that come back. translateSubnet does the same for one named workflow
 * with the caller's context, and addIntoDVEVariable fills a variable list shared across the run.
 * After all root nets are done, that list becomes a Constants class and the tags are spliced into
 * generated Spring and Hibernate configuration, all written into the first workflow property's
 * container.
 */
package ca.elbetra.logic.cwf.engine.servicemaker;

import ca.elbetra.logic.cwf.ITranslator;
import ca.elbetra.logic.cwf.mc.translator.DVEVariable;
import ca.elbetra.logic.gui.ShapesEditor;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.IOUtil;
import ca.elbetra.logic.gui.util.XMLTaskReaderWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

public class JavaTranslator implements ITranslator{
	
	private ShapesEditor shapesEditor;
	/**
	 * Variables gathered during a run, at most one per name-and-type pair; the list is never
	 * cleared, so a second doTheTranslation on the same instance also emits the first run's
	 * variables.
	 */
	private List<DVEVariable> variableList;
	private List<WorkflowProperty> properties;
		
	public JavaTranslator(ShapesEditor shapesEditor) throws FileNotFoundException{
		variableList = new ArrayList<DVEVariable>();
		this.shapesEditor = shapesEditor;
		this.properties = shapesEditor.getAllWorkflowProperty();
	}
	
	/**
	 * The returned string is only the fixed comment header built below; the constants and
	 * configuration reach the workspace as files written before it returns, and an exception
	 * thrown earlier leaves those files unwritten.
	 */
	public String doTheTranslation() throws InternalError, FileNotFoundException, 
		IOException, CoreException, ClassNotFoundException, ParseException, ParserConfigurationException, SAXException{
	
		String javaCode = "/*Java Translation from CWML\n";
			javaCode += "Translation starts from root net\n";
			javaCode += "(c)2010 Example Research Group\n";
			javaCode += "Sample Institute\n";
			javaCode += "Sample Region*/\n\n\n";
		
		String appContextTag = "";
		String constStmt = "";
		
		//process the workflows flagged as root net
		Iterator<WorkflowProperty> iter = properties.iterator();
		
		while( iter.hasNext() ){
			
			WorkflowProperty prop = iter.next();
			if( !prop.isRootNetFlag() ) continue;
			
			System.out.println("Reading "+prop.getWorkflowName());
			// Reading also increments the property's clone counter, although the root call below
			// passes 0 rather than that counter.
			ShapesDiagram content = readWorkflowFile(prop);
			
			content.setTheTranslator(this);
			
			IOUtil.createDirectoryUnderWorkflowIfNotExists(prop, "service");
			//reset the translation history
			refreshPreviousTranslationHistory(content);
			
			InputCondition theInputCondition = content.getInputCondition();	
			// A root net with no input condition aborts the whole run: earlier root nets have been
			// translated, but Constants.java and the /conf files are not written.
			if (theInputCondition == null) throw new InternalError(
					"No Input condition to start the translation");
			
			
			// Root translation starts with an empty shape context, null for all five cmp arguments
			// and clone counter 0, whereas translateSubnet passes the caller's context and values
			// and the property's current clone counter.
			String tag = theInputCondition.translateToJava(new ArrayList<Shape>(), prop, null, null, null, null, null, 0);
			appContextTag += tag;
		}// end of while iter.hasNext()
		System.out.println("Java Service Generation Complete");
		
		//add in the variables
		constStmt = "";
		// Each registered variable adds its constant declaration in registration order; with none,
		// constStmt stays empty and Constants still gets createInstanceInfo, which then builds an
		// empty map.
		for(DVEVariable var: variableList){
			constStmt += var.getConstDecl();
		}
		
		createConstantFile(constStmt);
		
		createConfigFiles(appContextTag);
		
		return javaCode;
	}
	
	//translates the workflow named subnetName and returns its application context tags
	public String translateSubnet( String subnetName, WorkflowProperty invokingWorkflow, List<Shape> context,
		String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail  ) 
	throws InternalError, FileNotFoundException, IOException, ParseException, CoreException, 
	ClassNotFoundException, ParserConfigurationException, SAXException{
	
		// Stays empty when no property has the name subnetName, so an unknown subnet yields an
		// empty string rather than an error.
		String appContextTag = "";
	
		Iterator<WorkflowProperty> iter = properties.iterator(); // Iterate through the workflows to find the subnet
		while (iter.hasNext()){ 
			WorkflowProperty prop =  iter.next();
		    	
			if( !prop.getWorkflowName().equals(subnetName) ) continue;
		    					
			// get the source code for the subnet - this is read from the file
			if( prop.getWorkflowName().equals(invokingWorkflow.getWorkflowName()) ){
				// The check compares only with the invoking workflow's name, so it rejects a
				// workflow that names itself as its subnet.
				throw new InternalError("There is a cycle around workflow "+subnetName+". Cannot process cycle reference");
			}
				
			System.out.println("Reading "+prop.getWorkflowName());
			// readWorkflowFile increments the clone counter before the call below reads it, so
			// repeated invocations of one subnet get successive values: a counter at 0 before the
			// first read gives 1, then 2.
			ShapesDiagram content = readWorkflowFile(prop);
			content.setTheTranslator(this);
			
			//reset the translation history
			refreshPreviousTranslationHistory(content);
			IOUtil.createDirectoryUnderWorkflowIfNotExists(prop, "service");
			InputCondition theInputCondition = content.getInputCondition();	
			
			if (theInputCondition == null) throw new InternalError(
					"No Input condition to start the translation");
		
			String tag = theInputCondition.translateToJava(
					context,
					prop, 
					cmpStart,
					cmpEnd,
					cmpAbtStart,
					cmpAbtEnd,
					cmpFail,
					prop.getCloneCounter());
			
			// Tags are handed back to the caller rather than written out; only doTheTranslation
			// writes configuration files.
			appContextTag += tag;
			
		}// end of while iter.hasNext()
		
		return appContextTag;
	}
	
	/**
	 * Parses <workflowName>.cwf from the property's container, e.g. a workflow named Order is read
	 * from Order.cwf. The clone counter is bumped first, so it advances even when the file then
	 * cannot be found or parsed.
	 */
	private ShapesDiagram readWorkflowFile( WorkflowProperty wProperty ) 
	throws FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException{
		
		wProperty.incrementCloneCounter();
		
		
		//get IFile from container name and workflow name
		String containerName = wProperty.getContainer();
		String workflowName = wProperty.getWorkflowName();
		String fileName = workflowName+"."+"cwf";
		IFile iFile = IOUtil.getIFile(containerName, fileName);
		
		return XMLTaskReaderWriter.getContentFromXml( iFile );
	}
	
	private void refreshPreviousTranslationHistory( ShapesDiagram content ){
		content.resetTranslatedFlag();
	}
	
	
	
	/**
	 * A variable is skipped when an entry with an equal name and an == equal type already exists,
	 * so the first registration wins. One with the same name but another type is added as a second
	 * entry, and both then emit a constant declaration and a createInstanceInfo block. Each call
	 * scans the whole list.
	 */
	public void addIntoDVEVariable(DVEVariable var){

			// Iterate through existing variables
			Iterator<DVEVariable> iter = variableList.iterator();
			while(iter.hasNext()){
				DVEVariable v = iter.next();
				if(v.getVarName().equals(var.getVarName())&&v.getVarType()==var.getVarType()) 
					return;
			}
			variableList.add(var);
		}	
	
	
	
	
	
	/**
	 * Writes Constants.java into the util folder of the first property's container, replacing any
	 * file already there; its package is that property's root package plus .util. Nothing is
	 * written when there are no properties.
	 */
	private void createConstantFile( String constStmt ) throws IOException, FileNotFoundException, InternalError, CoreException{
		
		if( properties == null || properties.size() == 0 ) return;
		WorkflowProperty wProperty = properties.get(0); // use this as placeholder
		
		String containerName = wProperty.getContainer();
		String fileName = "/util/" + "Constants"+"."+"java";
		IOUtil.createDirectoryIfNotExists(wProperty, "util");
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		// The container path must resolve to an existing folder or project in the workspace root;
		// a missing path or a plain file raises FileNotFoundException.
		if( resource == null || !resource.exists() || !(resource instanceof IContainer)){
			throw new FileNotFoundException("Container \""+containerName+"\" does not exist.");
		}
		IContainer container = (IContainer) resource;
		IFile iFile = container.getFile(new Path(fileName));
		
		IOUtil.deleteFileIfExists(iFile);
		
		// The emitted class opens with the package line and the Map, HashMap and InstanceInfo
		// imports that createInstanceInfo needs, then the constant declarations, then that method.
		String javaCode = "package "+wProperty.getRootPackage()+".util;\n";
		javaCode += "import java.util.Map;\n";
		javaCode += "import java.util.HashMap;\n";
		javaCode += "import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;\n";
		javaCode += "\n\n\tpublic class Constants{\n";
		javaCode += constStmt;
		javaCode += prepareInstanceInfoMethod();
		javaCode += "\n\t}";
		
		IOUtil.writeIntoFile(iFile, javaCode);
	}
	
	/**
	 * Emits createInstanceInfo, building one InstanceInfo per registered variable. The name and
	 * initial value are pasted unquoted as Java expressions, while workflow and task names become
	 * string literals: variable X of workflow W, task T, initial value 5 yields setVarName(X),
	 * setWorkflowName("W"), setTaskId("T"), setValue(5) and infos.put(X, theInfo). One local
	 * theInfo is reassigned for each variable.
	 */
	private String prepareInstanceInfoMethod(){
		
		
		String mbody = "\n\tpublic static Map<String, InstanceInfo> createInstanceInfo(long instanceId){\n";
		mbody += "\n\t\tMap<String, InstanceInfo> infos = new HashMap<String, InstanceInfo>();";
		mbody += "\n\t\tInstanceInfo theInfo;";
		
		for( DVEVariable var : variableList ){
			String varName = var.getVarName();
			mbody += "\n\t\ttheInfo = new InstanceInfo();";
			mbody += "\n\t\ttheInfo.setInstanceId(instanceId);";
			mbody += "\n\t\ttheInfo.setVarName("+varName+");";
			mbody += "\n\t\ttheInfo.setWorkflowName(\""+var.getWorkflowName()+"\");";
			mbody += "\n\t\ttheInfo.setTaskId(\""+var.getTaskName()+"\");";
			
			mbody += "\n\t\ttheInfo.setValue("+var.getInitialValue()+");";
			mbody += "\n\t\tinfos.put("+varName+", theInfo);";
		}
		mbody += "\n\t\treturn infos;";
		mbody += "\n\t}";
		
		return mbody;
	}
	
	/**
	 * Shared writer for the /conf files: fileName is relative to the first property's container,
	 * such as /conf/applicationContext.xml. The conf directory is ensured, the container must
	 * exist, and an existing file is deleted before contents are written; nothing happens when
	 * there are no properties.
	 */
	private void createConfigurationFile( String fileName, String contents ) throws IOException, FileNotFoundException, InternalError, CoreException{
		
		if( properties == null || properties.size() == 0 ) return;
		WorkflowProperty wProperty = properties.get(0); // use this as placeholder
		
		String containerName = wProperty.getContainer();
		IOUtil.createDirectoryIfNotExists(wProperty, "conf");
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if( resource == null || !resource.exists() || !(resource instanceof IContainer)){
			throw new FileNotFoundException("Container \""+containerName+"\" does not exist.");
		}
		IContainer container = (IContainer) resource;
		IFile iFile = container.getFile(new Path(fileName));
		
		IOUtil.deleteFileIfExists(iFile);
		
		IOUtil.writeIntoFile(iFile, contents);
	}
	
	/**
	 * Writes four files under /conf: Hibernate mappings for InstanceInfo and WfInstance, the
	 * server Spring context carrying appContextTag, and the client Spring context. Each is written
	 * by its own call, so a failure part way leaves the earlier files in place.
	 */
	private void createConfigFiles( String appContextTag ) throws FileNotFoundException, InternalError, IOException, CoreException{
		
			String hbmFileName = "/conf/" + "InstanceInfo.hbm.xml";
			String insRegishbmFileName = "/conf/" + "WfInstance.hbm.xml";
			String appContextFileName = "/conf/" + "applicationContext.xml";
			String clientAppContextFileName = "/conf/" + "clientApplicationContext.xml";
			
			// Hibernate binds each mapped property name to a bean property of InstanceInfo, so
			// renaming a field there needs the same name here; value is stored in column Varvalue
			// as an Integer and id is generated by the database.
			String hbmContent = "<?xml version=\"1.0\"?>\n<!DOCTYPE hibernate-mapping PUBLIC\n"
						+ "\"-//Hibernate/Hibernate Mapping DTD 2.0//EN\"\n"
						+ "\"http://hibernate.sourceforge.net/hibernate-mapping-2.0.dtd\">\n"
						+ "<hibernate-mapping>\n"
						+ "<class name=\"ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo\" table=\"InstanceInfo\">\n"
						+ "<id name=\"id\" column=\"id\" type=\"java.lang.Long\" unsaved-value=\"null\">\n"
						+ "<generator class=\"identity\"/>\n"
						+ "</id>\n"
						+ "<property name=\"instanceId\" column=\"instanceId\" type=\"java.lang.Long\" not-null=\"true\"/>\n"
						+ "<property name=\"taskId\" column=\"taskId\" type=\"java.lang.String\" not-null=\"true\"/>\n"
						+ "<property name=\"workflowName\"  column=\"workflowName\"  type=\"java.lang.String\" />\n"
						+ "<property name=\"varName\"  column=\"varName\"  type=\"java.lang.String\" />\n"
						+ "<property name=\"value\"  column=\"Varvalue\"  type=\"java.lang.Integer\" />\n"
						+ "</class>\n"
						+ "</hibernate-mapping>\n";
			
			String insRegisHbmContent = "<?xml version=\"1.0\"?>\n<!DOCTYPE hibernate-mapping PUBLIC\n"
									+ "\"-//Hibernate/Hibernate Mapping DTD 2.0//EN\"\n"
									+ "\"http://hibernate.sourceforge.net/hibernate-mapping-2.0.dtd\">\n"
									+ "<hibernate-mapping>\n"
									+ "<class name=\"ca.elbetra.logic.cwf.engine.base.entity.WfInstance\" table=\"WfInstance\">\n"
									+ "<id name=\"id\" column=\"id\" type=\"java.lang.Long\" unsaved-value=\"null\">\n"
									+ "<generator class=\"identity\"/>\n"
									+ "</id>\n"
									+ "<property name=\"status\"  column=\"status\"  type=\"java.lang.Integer\" />\n"
									+ "<property name=\"narrative\"  column=\"narrative\"  type=\"java.lang.String\" />\n"
									+ "<property name=\"createdBy\"  column=\"createdBy\"  type=\"java.lang.String\" />\n"
									+ "<property name=\"workflowName\" column=\"workflowName\" type=\"java.lang.String\" />\n"
									+ "</class>\n"
									+ "</hibernate-mapping>\n";
			
			// Defines the data source, Hibernate session factory, transaction manager, engine DAO
			// and a transactional proxy of the engine service exported over RMI on registry port
			// 1299. appContextTag goes just before the closing beans element, so each tag must
			// consist of complete bean elements for the file to parse.
			String appContextContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
						+ "\n<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" "
						+ "\n    \"http://www.springframework.org/dtd/spring-beans.dtd\"> "
						+ "\n\n<beans> "
						+ "\n\t<bean id=\"dataSource\" class=\"org.springframework.jdbc.datasource.DriverManagerDataSource\"> "
						+ "\n\t\t <property name=\"driverClassName\"><value>com.mysql.jdbc.Driver</value></property>"
						+ "\n\t\t <property name=\"url\"><value>jdbc:mysql://localhost:3306/dbcwf</value></property>"
						+ "\n\t\t <property name=\"username\"><value>root</value></property>"
						+ "\n\t\t <property name=\"password\"><value></value></property>"
						+ "\n\t </bean>"
						+ "\n\n\t <!-- Hibernate SessionFactory -->"
						+ "\n\t <bean id=\"sessionFactory\" class=\"org.springframework.orm.hibernate.LocalSessionFactoryBean\">"
						+ "\n\t\t <property name=\"dataSource\"><ref local=\"dataSource\"/></property>"
						+ "\n\t\t <property name=\"mappingResources\">"
						+ "\n\t\t\t <list>"
						+ "\n\t\t\t\t <value>InstanceInfo.hbm.xml</value>"
						+ "\n\t\t\t\t <value>WfInstance.hbm.xml</value>"
						+ "\n\t\t\t </list>"
						+ "\n\t\t </property>"
						+ "\n\t\t <property name=\"hibernateProperties\">"
						+ "\n\t\t\t <props>"
						+ "\n\t\t\t\t <prop key=\"hibernate.dialect\">net.sf.hibernate.dialect.MySQLDialect</prop>"
						+ "\n\t\t\t\t <prop key=\"hibernate.show_sql\">true</prop>"
						+ "\n\t\t\t </props>"
						+ "\n\t\t </property>"
						+ "\n\t </bean>"
						
						+ "\n\t\t "
						+ "\n\t\t "
						+ "\n\t <!-- Transaction manager for a single Hibernate SessionFactory (alternative to JTA) -->"
						+ "\n\t <bean id=\"transactionManager\" class=\"org.springframework.orm.hibernate.HibernateTransactionManager\">"
						+ "\n\t\t\t <property name=\"sessionFactory\"><ref local=\"sessionFactory\"/></property>"
						+ "\n\t </bean>"
						+ "\n"
						+ "\n\t <bean id=\"workflowEngineDao\" class=\"ca.elbetra.logic.cwf.engine.service.impl.WorkflowEngineDaoImpl\">"
						+ "\n\t\t <property name=\"sessionFactory\"><ref local=\"sessionFactory\"/></property>"
						+ "\n\t </bean>"
						+ "\n\t\t "
						+ "\n\t <bean id=\"workflowEngineServiceTarget\" class=\"ca.elbetra.logic.cwf.engine.service.impl.WorkflowEngineServiceImpl\"> "
						+ "\n\t\t    <property name=\"workflowEngineDao\"><ref local=\"workflowEngineDao\"/></property> "
						+ "\n\t </bean> "
						+ "\n\t\t "
						+ "\n\t <bean id=\"workflowEngineService\" class=\"org.springframework.transaction.interceptor.TransactionProxyFactoryBean\"> "
						+ "\n\t\t\t<property name=\"transactionManager\"><ref local=\"transactionManager\"/></property> "
						+ "\n\t\t\t<property name=\"target\"><ref local=\"workflowEngineServiceTarget\"/></property> "
						+ "\n\t\t\t<property name=\"transactionAttributes\"> "
						+ "\n\t\t\t\t<props> "
						+ "\n\t\t\t\t\t\t<prop key=\"*\">PROPAGATION_REQUIRED</prop> "
						+ "\n\t\t\t\t</props> "
						+ "\n\t\t\t</property> "
						+ "\n\t </bean> "
						+ "\n\t\t   "
						+ "\n\t <bean class=\"org.springframework.remoting.rmi.RmiServiceExporter\"> "
						+ "\n\t\t <!-- does not necessarily have to be the same name as the bean to be exported --> "
						+ "\n\t\t <property name=\"serviceName\" value=\"CWFEngineService\"/> "
						+ "\n\t\t <property name=\"service\" ref=\"workflowEngineService\"/> "
						+ "\n\t\t <property name=\"serviceInterface\" value=\"ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService\"/> "
						+ "\n\t\t <!-- defaults to 1099 --> "
						+ "\n\t\t <property name=\"registryPort\" value=\"1299\"/> "
						+ "\n\t\t </bean> "
						+ appContextTag
						+ "\n</beans>";
			
			// Client side of the RMI export above: serviceUrl uses the same port 1299, service
			// name CWFEngineService and service interface, so changing either context means
			// changing the other to match.
			String clientAppContextContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"
						+"<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \n"
						+"\"http://www.springframework.org/dtd/spring-beans.dtd\"> \n\t "
						+"\n\t\t<beans> \n\t\t\t<bean id=\"CWFEngineService\" class=\"org.springframework.remoting.rmi.RmiProxyFactoryBean\"> "
						+"\n\t\t\t\t    <property name=\"serviceUrl\" value=\"rmi://localhost:1299/CWFEngineService\"/> "
						+"\n\t\t\t\t    <property name=\"serviceInterface\" value=\"ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService\"/> "
						+"\n\t\t</bean>"
						+"\n\t</beans>";
			
			createConfigurationFile(hbmFileName, hbmContent);
			createConfigurationFile(insRegishbmFileName, insRegisHbmContent);
			createConfigurationFile(appContextFileName, appContextContent);
			createConfigurationFile(clientAppContextFileName, clientAppContextContent);
		
	}

}
