package com.adventnet.mspdesk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostics of the support tool: the hot-fix jars found incompatible with this build.
 */
public class SupportToolUtil {

	private static SupportToolUtil instance = new SupportToolUtil();

	public boolean incompatibleJARsExist = false;
	public List<String> incompatibleJARs = new ArrayList<String>();

	public static SupportToolUtil getInstance() {
		return instance;
	}
}
