/*
 * Rewrites a properties file so that each "introscope.agent.apache.nio.disable=" entry gets the
 * value false. It reads the whole file through FileHelper, edits the text with a regex and writes
 * the result back to the same path.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.introscope.agent.IAgent;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyHelper {
	private FileHelper fileHelper = new FileHelper();
	String fApacheEnable = "true"; //$NON-NLS-1$

	/**
	 * Group 1 keeps the key and '='. Group 2 is the old value up to the end of the line, because
	 * '.' does not match line terminators.
	 */
	private static final Pattern nioDisablePattern = Pattern.compile("(introscope.agent.apache.nio.disable=)(.*)"); //$NON-NLS-1$

	public void updatePropertyAndUpdateFile(IAgent agent, String bundleFile) throws IOException {
		String fileData = fileHelper.readFileAsString(bundleFile);
		String updatedFile = updateProperty(fileData);
		updateFile(agent, bundleFile, updatedFile);
	}

	private void updateFile(IAgent agent, String file, String updatedContent) throws IOException {
		fileHelper.reWriteFile(agent.IAgent_getModuleFeedback(), file, updatedContent);
	}

	private String updateProperty(String fileData) {
		StringBuffer stringBuffer = new StringBuffer();
		Matcher myMatcher = nioDisablePattern.matcher(fileData);
		while (myMatcher.find()) {
			// For example, "introscope.agent.apache.nio.disable=true" becomes
			// "introscope.agent.apache.nio.disable=false", and the rest of the line is left
			// unchanged.
			myMatcher.appendReplacement(stringBuffer, myMatcher.group(1) + "false");
		}
		// Copies the text after the last match; if nothing matched, the file content is returned
		// unchanged.
		myMatcher.appendTail(stringBuffer);
		return stringBuffer.toString();

	}

}
