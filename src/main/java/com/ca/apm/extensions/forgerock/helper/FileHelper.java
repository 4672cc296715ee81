/*
 * Reads a whole file into a String and writes one back as ISO-8859-1, so a read, edit and rewrite
 * keeps every byte that was not edited.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileHelper {
	private static final Module module = new Module("FileHelper");

	// properties files are ISO-8859-1, which maps every byte to one char and back
	public String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
	}

	public void reWriteFile(IModuleFeedbackChannel feedback, String path, String content) throws IOException {
		// Files.write replaces the whole file, and getBytes writes any character outside
		// ISO-8859-1 as '?'.
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.ISO_8859_1));
		feedback.debug(module, "Rewrote " + path);
	}

}
