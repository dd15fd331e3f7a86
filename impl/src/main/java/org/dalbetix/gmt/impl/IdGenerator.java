package org.dalbetix.gmt.impl;

import java.io.Serializable;

import org.dalbetix.id.cover.IdManager;
import org.hibernate.EntityMode;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Keeps an id already set on the object (as addGoalNoSave sets it) and otherwise draws one from
 * IdManager, so an id can be read as soon as the object is saved.
 */
public class IdGenerator implements IdentifierGenerator
{
	public Serializable generate(SessionImplementor session, Object object)
	{
		Serializable id = session.getEntityPersister(null, object).getIdentifier(object, EntityMode.POJO);
		return id != null ? id : IdManager.createUuid();
	}
}
