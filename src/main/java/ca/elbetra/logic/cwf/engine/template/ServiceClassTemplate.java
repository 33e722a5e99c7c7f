/*
 * Builds the text of generated workflow code and configuration: Java source skeletons for each
 * task shape, Spring application-context XML for server and client, and Hibernate mapping files.
 * Every template is a constant string holding placeholders such as $CLASS_NAME$ and $PACKAGE$,
 * which are filled by literal String.replace calls. getInitialContent picks a source template from
 * the runtime type of a Shape and hands it to getTemplateContent, while getAppContextTag fills the
 * per-service bean block. The context pieces form one well-formed document only when joined as
 * header, then one bean block per service, then footer, since only the header opens the beans
 * element and only the footer closes it.
 */
package ca.elbetra.logic.cwf.engine.template;

import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.compensable.AlternativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.AlternativeSplitTask;
import ca.elbetra.logic.gui.model.compensable.BackwardHandler;
import ca.elbetra.logic.gui.model.compensable.CompensableTask;
import ca.elbetra.logic.gui.model.compensable.ForwardHandler;
import ca.elbetra.logic.gui.model.compensable.InternalJoinTask;
import ca.elbetra.logic.gui.model.compensable.InternalSplitTask;
import ca.elbetra.logic.gui.model.compensable.ParallelJoinTask;
import ca.elbetra.logic.gui.model.compensable.ParallelSplitTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.compensable.SpeculativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.SpeculativeSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.AndJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.AndSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.OrJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.OrSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.UnCompensableTask;
import ca.elbetra.logic.gui.model.uncompensable.XorJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.XorSplitTask;

/**
 * Holds only static constants and static methods, so it keeps no state and each call stands on its
 * own.
 */
public class ServiceClassTemplate 
{
	/**
	 * Placeholder tokens. The dollar delimiters keep them from matching ordinary Java or XML text,
	 * and String.replace treats them literally rather than as regular expressions, so the dollar
	 * signs need no escaping.
	 */
	public static final String PACKAGE	= "$PACKAGE$";
	public static final String CLASS_NAME	= "$CLASS_NAME$";
	public static final String SERVICE_BEAN = "$SERVICE_BEAN$";
	public static final String BEAN_ID	= "$BEAN_ID$";
	
	/**
	 * Import block used by ALTERNATIVE_JOIN_STR and UNCOMPENSABLE_TASK_STR. As a compile-time
	 * constant it is folded into both templates, so editing it changes both generated headers. The
	 * other class templates import only Util and their own base class.
	 */
	public static final String COMMON_PACKAGE = 
		"import java.util.List;\n"+
		"import java.util.ArrayList;\n"+
		"import java.util.Map;\n"+
		"import ca.elbetra.logic.cwf.engine.base.AbstractTask;\n" +
		"import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;\n" +
		"import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;\n";
		
	/**
	 * Single import statements, each ending in a newline so several can be concatenated straight
	 * into a generated header.
	 */
	public static final String PACKAGE_COLLECTION	 = "import java.util.Collection;\n";
	public static final String PACKAGE_MAP			 = "import java.util.Map;\n";
	public static final String PACKAGE_HASHMAP		 = "import java.util.HashMap;\n";
	public static final String PACKAGE_ARRAYLIST		 = "import java.util.ArrayList;\n";
	public static final String PACKAGE_LIST	 		 = "import java.util.List;\n";
	public static final String PACKAGE_INSTANCEINFO	 = "import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;\n";	
	public static final String BRANCH_CONDITION_INTERFACE	 		= "import ca.elbetra.logic.cwf.engine.base.IBranchCondition;\n";
	public static final String BRANCH_ORDER_INTERFACE	 = "import ca.elbetra.logic.cwf.engine.base.IBranchCondition;\n";
	public static final String ABORT_INTERFACE		= "import ca.elbetra.logic.cwf.engine.base.AbortInterface;\n";
	public static final String FAIL_INTERFACE		= "import ca.elbetra.logic.cwf.engine.base.FailInterface;\n";
	public static final String ACTION_INTERFACE	    = "import ca.elbetra.logic.cwf.engine.base.ActionInterface;\n";
	public static final String CMP_ACTION_INTERFACE	= "import ca.elbetra.logic.cwf.engine.base.CmpActionInterface;\n";
	public static final String CMP_ABORT_INTERFACE	= "import ca.elbetra.logic.cwf.engine.base.CmpAbortInterface;\n";
	
	/**
	 * Per-service block: a plain bean of the generated class wired to workflowEngineService, plus
	 * a transaction proxy with id $SERVICE_BEAN$ that targets it with PROPAGATION_REQUIRED on
	 * every method. $BEAN_ID$ appears twice and both occurrences are replaced. The local refs to
	 * workflowEngineService and transactionManager resolve only against beans declared in
	 * APP_CONTEXT_HEADER_TAG, so this block must sit inside that same document.
	 */
	public static final String APP_CONTEXT_BEAN_TAG =
            "\n\n\t<bean id=\"$BEAN_ID$\" class=\"$CLASS_NAME$\"> \n" +
            "\t\t<property name=\"workflowEngineService\"><ref local=\"workflowEngineService\"/></property>\n" +
   		    "\t</bean>\n" +
   		    "\n\t<bean id=\"$SERVICE_BEAN$\" class=\"org.springframework.transaction.interceptor.TransactionProxyFactoryBean\">\n" + 
            "\t\t\t<property name=\"transactionManager\"><ref local=\"transactionManager\"/></property>\n" +
            "\t\t\t<property name=\"target\"><ref local=\"$BEAN_ID$\"/></property>\n" +
            "\t\t\t<property name=\"transactionAttributes\">\n" +
            "\t\t\t<props>\n" +
            "\t\t\t\t\t<prop key=\"*\">PROPAGATION_REQUIRED</prop>\n" +
            "\t\t\t</props>\n" +
            "\t\t\t</property></bean>";
   
   /**
    * Closes the beans element opened by APP_CONTEXT_HEADER_TAG; it is appended once, after the
    * last service bean block.
    */
   public static final String APP_CONTEXT_FOOTER_TAG =  
			"\n</beans>";
   
   /**
    * Server context prologue. It declares the data source and a Hibernate session factory that
    * loads InstanceInfo.hbm.xml and WfInstance.hbm.xml, which map the same entities as
    * HBM_FILE_STR and INS_REGISTER_HBM_FILE_STR. It also declares the transaction manager, the
    * engine DAO and service, a transaction proxy around the service, and an RMI exporter. The
    * beans element is left open so service blocks can follow.
    */
   public static final String APP_CONTEXT_HEADER_TAG = 
   		"<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
		"<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \n"+ 
	    "    \"http://www.springframework.org/dtd/spring-beans.dtd\"> \n\n<beans> \n"+
	    "\t<bean id=\"dataSource\" class=\"org.springframework.jdbc.datasource.DriverManagerDataSource\"> \n"+
	    "\t\t <property name=\"driverClassName\"><value>com.mysql.jdbc.Driver</value></property>\n" +
	    "\t\t <property name=\"url\"><value>jdbc:mysql://localhost:3306/dbcwf</value></property>\n" +
	    "\t\t <property name=\"username\"><value>root</value></property>\n" +
	    "\t\t <property name=\"password\"><value></value></property>\n" +
	    "\t </bean>\n\n" +
	    "\t <!-- Hibernate SessionFactory -->\n" +
	    "\t <bean id=\"sessionFactory\" class=\"org.springframework.orm.hibernate.LocalSessionFactoryBean\">\n" +
	    "\t\t <property name=\"dataSource\"><ref local=\"dataSource\"/></property>\n" +
	    "\t\t <property name=\"mappingResources\">\n" +
	    "\t\t\t <list>\n" +
	    "\t\t\t\t <value>InstanceInfo.hbm.xml</value>\n" +
	    "\t\t\t\t <value>WfInstance.hbm.xml</value>\n" +
	    "\t\t\t </list>\n" +
	    "\t\t </property>\n" +
	    "\t\t <property name=\"hibernateProperties\">\n" +
	    "\t\t\t <props>\n" +
	    "\t\t\t\t <prop key=\"hibernate.dialect\">net.sf.hibernate.dialect.MySQLDialect</prop>\n" +
	    "\t\t\t\t <prop key=\"hibernate.show_sql\">true</prop>\n" +
	    "\t\t\t </props>\n" +
	    "\t\t </property>\n" +
	    "\t </bean>\n" +
	    "\t\t \n" +
	    "\t\t \n" +
	    "\t <!-- Transaction manager for a single Hibernate SessionFactory (alternative to JTA) -->\n" +
	    "\t <bean id=\"transactionManager\" class=\"org.springframework.orm.hibernate.HibernateTransactionManager\">\n" +
	    "\t\t\t <property name=\"sessionFactory\"><ref local=\"sessionFactory\"/></property>\n" +
	    "\t </bean>\n\n" +
	    "\t <bean id=\"workflowEngineDao\" class=\"ca.elbetra.logic.cwf.engine.service.impl.WorkflowEngineDaoImpl\">\n" +
	    "\t\t <property name=\"sessionFactory\"><ref local=\"sessionFactory\"/></property>\n" +
	    "\t </bean>\n" +
	    "\t\t \n" +
	    "\t <bean id=\"workflowEngineServiceTarget\" class=\"ca.elbetra.logic.cwf.engine.service.impl.WorkflowEngineServiceImpl\"> \n" +
	    "\t\t    <property name=\"workflowEngineDao\"><ref local=\"workflowEngineDao\"/></property> \n" +
	    "\t </bean> \n" +
	    "\t\t \n" +
	    "\t <bean id=\"workflowEngineService\" class=\"org.springframework.transaction.interceptor.TransactionProxyFactoryBean\"> \n" + 
	    "\t\t\t<property name=\"transactionManager\"><ref local=\"transactionManager\"/></property> \n" +
	    "\t\t\t<property name=\"target\"><ref local=\"workflowEngineServiceTarget\"/></property> \n" + 
	    "\t\t\t<property name=\"transactionAttributes\"> \n" + 
	    "\t\t\t\t<props> \n" +
	    "\t\t\t\t\t\t<prop key=\"*\">PROPAGATION_REQUIRED</prop> \n" +
	    "\t\t\t\t</props> \n" +
	    "\t\t\t</property> \n" +
	    "\t </bean> \n" +
	    "\t\t   \n" +
	    "\t <bean class=\"org.springframework.remoting.rmi.RmiServiceExporter\"> \n" +
	    "\t\t <!-- does not necessarily have to be the same name as the bean to be exported --> \n" +
	    "\t\t <property name=\"serviceName\" value=\"CWFEngineService\"/> \n" +
	    "\t\t <property name=\"service\" ref=\"workflowEngineService\"/> \n" +
	    "\t\t <property name=\"serviceInterface\" value=\"ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService\"/> \n" +
	    "\t\t <!-- defaults to 1099 --> \n" +
	    "\t\t <property name=\"registryPort\" value=\"1299\"/> \n" +
	    "\t\t </bean> ";
   
   /**
    * Client prologue: an RMI proxy bean whose serviceUrl names the service and port. These must
    * agree with the serviceName and registryPort of the exporter in APP_CONTEXT_HEADER_TAG, or the
    * client lookup will not find the service. Like the server header, it leaves beans open.
    */
   public static final String APP_CONTEXT_CLIENT_HEADER_TAG = 
	   	   	"<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
			"<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \n" +
			"\"http://www.springframework.org/dtd/spring-beans.dtd\"> \n"+
			"\t \n" +
			"\t\t<beans> \n" +
			"\t\t\t<bean id=\"CWFEngineService\" class=\"org.springframework.remoting.rmi.RmiProxyFactoryBean\"> \n" +
			"\t\t\t\t    <property name=\"serviceUrl\" value=\"rmi://localhost:1299/CWFEngineService\"/> \n" +
			"\t\t\t\t    <property name=\"serviceInterface\" value=\"ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService\"/> \n"+
			"\t\t</bean>";
   
   /**
    * Closes the client beans element and pairs only with APP_CONTEXT_CLIENT_HEADER_TAG.
    */
   public static final String APP_CONTEXT_CLIENT_FOOTER_TAG =
           "\n\t</beans>";
   
   public static final String APP_CONTEXT_CLIENT_BEAN_TAG =
	   "\n\t\t\t<bean id=\"TODO\" class=\"org.springframework.remoting.rmi.RmiProxyFactoryBean\"> \n" +
	   "\t\t\t\t    <property name=\"serviceUrl\" value=\"rmi://localhost:1299/TODO\"/> \n" +
	   "\t\t\t\t    <property name=\"serviceInterface\" value=\"ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService\"/> \n"+
	   "\t\t</bean>";
   
   /**
    * Fills APP_CONTEXT_BEAN_TAG by replacing the class name, then the bean id, then the service
    * name. Each replace rewrites every occurrence, so a value that itself contains a later token
    * would be rewritten too. Example: ("payBean", "wf.PayService", "payService") gives a bean
    * payBean of class wf.PayService and a proxy payService whose target refs payBean.
    */
   public static String getAppContextTag(String beanId, String className, String serviceName)
   {
	   String theStr = ServiceClassTemplate.APP_CONTEXT_BEAN_TAG;
	   // Strings are immutable, so each replace result must be reassigned; dropping the assignment
	   // would leave the token in the output.
	   theStr = theStr.replace(ServiceClassTemplate.CLASS_NAME, className);
	   theStr = theStr.replace(ServiceClassTemplate.BEAN_ID, beanId);
	   theStr = theStr.replace(ServiceClassTemplate.SERVICE_BEAN, serviceName);
	   return theStr;
   }
   
	/**
	 * Source skeletons. Each declares an empty public class extending a base implementation from
	 * the engine's mc.base packages, so a generated class inherits all its behavior until someone
	 * edits it. Only $PACKAGE$ and $CLASS_NAME$ are substituted in these.
	 */
	public static final String ALTERNATIVE_JOIN_STR =
		"package $PACKAGE$; \n" +
		COMMON_PACKAGE +
		"import ca.elbetra.logic.cwf.mc.base.compensable.AlternativeJoinMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends AlternativeJoinMCImpl \n{ \n\n} \n";

	public static final String ALTERNATIVE_SPLIT_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.AlternativeSplitMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends AlternativeSplitMCImpl \n{ \n\n} \n";

	public static final String BACKWARD_HANDLER_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.BackwardHandlerMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends BackwardHandlerMCImpl \n{ \n\n} \n";

	public static final String PROGRAMMABLE_COMPENSATION_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.ProgrammableCompensationMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends ProgrammableCompensationMCImpl \n{ \n\n} \n";

	public static final String COMPENSABLE_TASK_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.CompensableTaskMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends CompensableTaskMCImpl \n{ \n\n} \n";

	public static final String FORWARD_HANDLER_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.ForwardHandlerMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends ForwardHandlerMCImpl \n{ \n\n} \n";

	public static final String INTERNAL_CHOICE_JOIN_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.InternalChoiceJoinMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends InternalChoiceJoinMCImpl \n{ \n\n} \n";

	public static final String INTERNAL_CHOICE_SPLIT_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.InternalChoiceSplitMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends InternalChoiceSplitMCImpl \n{ \n\n} \n";

	public static final String PARALLEL_JOIN_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.ParallelJoinMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends ParallelJoinMCImpl \n{ \n\n} \n";

	public static final String PARALLEL_SPLIT_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.ParallelSplitMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends ParallelSplitMCImpl \n{ \n\n} \n";

	public static final String SPECULATIVE_JOIN_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.SpeculativeChoiceJoinMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends SpeculativeChoiceJoinMCImpl \n{ \n\n} \n";

	public static final String SPECULATIVE_SPLIT_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.compensable.SpeculativeChoiceSplitMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends SpeculativeChoiceSplitMCImpl \n{ \n\n} \n";

	public static final String AND_JOIN_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.uncompensable.AndJoinMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends AndJoinMCImpl \n{ \n\n} \n";

	public static final String AND_SPLIT_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.uncompensable.AndSplitMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends AndSplitMCImpl \n{ \n\n} \n";

	public static final String OR_JOIN_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.uncompensable.ORJoinMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends ORJoinMCImpl \n{ \n\n} \n";

	public static final String OR_SPLIT_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.uncompensable.ORSplitMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends ORSplitMCImpl \n{ \n\n} \n";

	/**
	 * Unlike the other skeletons, this one extends AbstractTask directly, and it relies on
	 * COMMON_PACKAGE for that import.
	 */
	public static final String UNCOMPENSABLE_TASK_STR =
		"package $PACKAGE$; \n" +
		COMMON_PACKAGE +
		"\npublic class $CLASS_NAME$ extends AbstractTask \n{ \n\n} \n";

	public static final String XOR_JOIN_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.uncompensable.XorJoinMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends XorJoinMCImpl \n{ \n\n} \n";

	public static final String XOR_SPLIT_STR =
		"package $PACKAGE$; \n" +
		"import ca.elbetra.logic.cwf.mc.base.Util; \n" +
		"import ca.elbetra.logic.cwf.mc.base.uncompensable.XorSplitMCImpl; \n\n" +
		"public class $CLASS_NAME$ extends XorSplitMCImpl \n{ \n\n} \n";
		
	/**
	 * Hibernate mapping for InstanceInfo with an identity-generated Long id that counts as unsaved
	 * while null. It has required instanceId and taskId properties and an Integer value property
	 * stored in column Varvalue.
	 */
	public static final String HBM_FILE_STR =
		"<?xml version=\"1.0\"?>\n" +
		"<!DOCTYPE hibernate-mapping PUBLIC\n" +
		"\"-//Hibernate/Hibernate Mapping DTD 2.0//EN\"\n" +
		"\"http://hibernate.sourceforge.net/hibernate-mapping-2.0.dtd\">\n" +
		"<hibernate-mapping>\n" +
		"<class name=\"ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo\" table=\"InstanceInfo\">\n" +
		"<id name=\"id\" column=\"id\" type=\"java.lang.Long\" unsaved-value=\"null\">\n" +
		"<generator class=\"identity\"/>\n" +
		"</id>\n" +
		"<property name=\"instanceId\" column=\"instanceId\" type=\"java.lang.Long\" not-null=\"true\"/>\n" +
		"<property name=\"taskId\" column=\"taskId\" type=\"java.lang.String\" not-null=\"true\"/>\n" +
		"<property name=\"workflowName\"  column=\"workflowName\"  type=\"java.lang.String\" />\n" +
		"<property name=\"varName\"  column=\"varName\"  type=\"java.lang.String\" />\n" +
		"<property name=\"value\"  column=\"Varvalue\"  type=\"java.lang.Integer\" />\n"+
		"</class>\n" +
		"</hibernate-mapping>\n";
		
	/**
	 * Mapping for WfInstance with the same identity id scheme; status, narrative, createdBy and
	 * workflowName carry no not-null flag, so they may be empty.
	 */
	public static final String INS_REGISTER_HBM_FILE_STR =
		"<?xml version=\"1.0\"?>\n" +
		"<!DOCTYPE hibernate-mapping PUBLIC\n" +
		"\"-//Hibernate/Hibernate Mapping DTD 2.0//EN\"\n" +
		"\"http://hibernate.sourceforge.net/hibernate-mapping-2.0.dtd\">\n" +
		"<hibernate-mapping>\n" +
		"<class name=\"ca.elbetra.logic.cwf.engine.base.entity.WfInstance\" table=\"WfInstance\">\n" +
		"<id name=\"id\" column=\"id\" type=\"java.lang.Long\" unsaved-value=\"null\">\n" +
		"<generator class=\"identity\"/>\n" +
		"</id>\n" +
		"<property name=\"status\"  column=\"status\"  type=\"java.lang.Integer\" />\n" +
		"<property name=\"narrative\"  column=\"narrative\"  type=\"java.lang.String\" />\n"+
		"<property name=\"createdBy\"  column=\"createdBy\"  type=\"java.lang.String\" />\n"+
		"<property name=\"workflowName\" column=\"workflowName\" type=\"java.lang.String\" />\n"+
		"</class>\n" +
		"</hibernate-mapping>\n";

	/**
	 * Fills a source skeleton, replacing the class name first and then the package. Example:
	 * (AND_JOIN_STR, "Merge", "wf.gen") gives "package wf.gen;" and "public class Merge extends
	 * AndJoinMCImpl". A null className or packageName makes String.replace throw
	 * NullPointerException.
	 */
	private static String getTemplateContent(String initStr, String className, String packageName)
	{
		String finalStr = initStr.replace(ServiceClassTemplate.CLASS_NAME, className);
		finalStr = finalStr.replace(ServiceClassTemplate.PACKAGE, packageName );
		return finalStr;
	}
		
	/**
	 * @return the content of a new file of given task.
	 */
	public static String getInitialContent(Shape task, String packageName) 
		throws InternalError
	{
		// The shape's name becomes the Java class name verbatim, so it must be a legal identifier
		// for the generated source to compile. A null task throws NullPointerException here.
		String className = task.getName();
		// The checks run in this order and the first match returns. If a shape were an instance of
		// more than one listed type, the earlier check would decide, so reordering the checks can
		// change the output.
		if (task instanceof AlternativeJoinTask)
			return getTemplateContent(ALTERNATIVE_JOIN_STR, className, packageName);
			
		if (task instanceof AlternativeSplitTask)	
			return getTemplateContent(ALTERNATIVE_SPLIT_STR, className, packageName);
			
		if (task instanceof BackwardHandler)
			return getTemplateContent(BACKWARD_HANDLER_STR, className, packageName);
			
		if (task instanceof ProgrammableCompensation)	
			return getTemplateContent(PROGRAMMABLE_COMPENSATION_STR, className, packageName);
			
		if (task instanceof CompensableTask)	
			return getTemplateContent(COMPENSABLE_TASK_STR, className, packageName);
			
		if (task instanceof ForwardHandler)	
			return getTemplateContent(FORWARD_HANDLER_STR, className, packageName);
			
		if (task instanceof InternalJoinTask)	
			return getTemplateContent(INTERNAL_CHOICE_JOIN_STR, className, packageName);
		
		if (task instanceof InternalSplitTask)	
			return getTemplateContent(INTERNAL_CHOICE_SPLIT_STR, className, packageName);
	       	
		if (task instanceof ParallelJoinTask)	
			return getTemplateContent(PARALLEL_JOIN_STR, className, packageName);
			
		if (task instanceof ParallelSplitTask)	
			return getTemplateContent(PARALLEL_SPLIT_STR, className, packageName);
	       	
		if (task instanceof SpeculativeJoinTask)	
			return getTemplateContent(SPECULATIVE_JOIN_STR, className, packageName);
			
		if (task instanceof SpeculativeSplitTask)	
			return getTemplateContent(SPECULATIVE_SPLIT_STR, className, packageName);
	       	
		if (task instanceof AndJoinTask)	
			return getTemplateContent(AND_JOIN_STR, className, packageName);
			
		if (task instanceof AndSplitTask )	
			return getTemplateContent(AND_SPLIT_STR, className, packageName);
	       	
		if (task instanceof OrJoinTask)	
			return getTemplateContent(OR_JOIN_STR, className, packageName);
			
		if (task instanceof OrSplitTask)	
			return getTemplateContent(OR_SPLIT_STR, className, packageName);
		
		if (task instanceof UnCompensableTask)	
			return getTemplateContent(UNCOMPENSABLE_TASK_STR, className, packageName);
		
		if (task instanceof XorJoinTask)	
			return getTemplateContent(XOR_JOIN_STR, className, packageName);
		
		// Past this check the shape matched none of the listed types, and the method throws
		// InternalError naming the runtime class instead of returning null.
		if (task instanceof XorSplitTask)	
			return getTemplateContent(XOR_SPLIT_STR, className, packageName);

		// should not goes this far
		throw new InternalError(
			"Unknown task type " + task.getClass().getName());
	}
}
