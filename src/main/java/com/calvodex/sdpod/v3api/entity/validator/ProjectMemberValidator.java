package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Members of a project: after the definition's checks, the member (validateProjectMember, an
 * edition's rule) is checked.
 */
public class ProjectMemberValidator extends DefaultEntityValidator {

	public ProjectMemberValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		validateProjectMember(newBean);
	}

	protected void validateProjectMember(EntityBeanObject newBean) throws Exception {
	}
}
