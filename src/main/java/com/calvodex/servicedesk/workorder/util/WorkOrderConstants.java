package com.calvodex.servicedesk.workorder.util;

/**
 * Constants of requests; the MSP codes of MSPWorkOrderConstants (20001 to 20006) stay outside the ones kept here.
 */
public interface WorkOrderConstants {
}
