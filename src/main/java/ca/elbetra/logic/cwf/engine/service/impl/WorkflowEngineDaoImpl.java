/*
 * Stores workflow instances and their variables through Spring's HibernateTemplate. Variables are
 * queried by instance id and saved one at a time. Instances are saved, updated, fetched by id or
 * listed by active status.
 */
package ca.elbetra.logic.cwf.engine.service.impl;

import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.base.entity.WfInstance;
import ca.elbetra.logic.cwf.engine.service.IWorkflowEngineDao;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class WorkflowEngineDaoImpl extends HibernateDaoSupport implements IWorkflowEngineDao {

	public List<InstanceInfo> getInstanceVariables(long instanceId) {
		
		return getHibernateTemplate().find("from InstanceInfo where instanceId = "+ instanceId);
	}
	
	public void saveOrUpdateInstanceVariables(long instanceId,
			Collection<InstanceInfo> varList) {

		// Each variable gets its own saveOrUpdate call, and instanceId itself is not used.
		Iterator<InstanceInfo> iter = varList.iterator();
		while(iter.hasNext()){
			
			InstanceInfo theInfo = iter.next();
			getHibernateTemplate().saveOrUpdate(theInfo);
		}
	}

	public Long saveInstance(WfInstance ob) {	
		getHibernateTemplate().save(ob);
		// The id is read from the entity after save, once Hibernate has had the chance to assign
		// it.
		return ob.getId();		
	}

	public void updateInstance(WfInstance ob) {
		getHibernateTemplate().update(ob);		
	}

	public WfInstance getInstance(long id) {		
		// Hibernate's get returns null when no row has this id.
		return (WfInstance)getHibernateTemplate().get(WfInstance.class,id);
	}

	public List<WfInstance> getAllActiveInstances() {

		return getHibernateTemplate().find("from WfInstance where status = "+WfInstance.STATUS_ACTIVE);
	}
}
