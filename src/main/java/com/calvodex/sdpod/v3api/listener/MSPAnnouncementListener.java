/*
 * Keeps an announcement's association with all accounts in step with its saves and deletes, then
 * lets the parent announcement listener run its own handling.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

public class MSPAnnouncementListener extends AnnouncementListener {

    private static Logger logger = Logger.getLogger(BroadCastMesgListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        Long moduleId = MSPDeskUtil.getInstance().getMSPModuleId("Announcement");
        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            EntityBeanObject AnnouncementObj = event.new_beanobj;
            // is_global stays false when the saved announcement lacks it, and the flag is passed
            // again on each add or update.
            boolean is_global = false;
            if (AnnouncementObj.has("is_global"))
                is_global = AnnouncementObj.getBoolean("is_global");
            EntityBeanObject oldAnnouncementObj = event.old_ro_beanobj;
            Long announcementId = AnnouncementObj.getLong("id");
            MSPDeskUtil.getInstance().associateToAllAcc(announcementId, moduleId, is_global);

        } else if (event.getType().equals(EventType.DELETE)) {
            // On delete only the old bean is available, so the id comes from it.
            EntityBeanObject AnnouncementObj = event.old_ro_beanobj;
            Long announcementId = AnnouncementObj.getLong("id");
            MSPDeskUtil.getInstance().deleteAssociationToAllAcc(announcementId, moduleId);


        }
        super.afterDBEvent(event);
    }

}
