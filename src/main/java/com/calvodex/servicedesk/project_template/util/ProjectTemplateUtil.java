package com.calvodex.servicedesk.project_template.util;

/**
 * Project templates; the MSP edition adds their accounts.
 */
public class ProjectTemplateUtil {
}
