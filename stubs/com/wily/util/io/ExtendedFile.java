// Stand-in for the Introscope agent's ExtendedFile, written for this project.
package com.wily.util.io;

import java.io.File;

public class ExtendedFile extends File {
    public ExtendedFile(String path) {
        super(path);
    }
}
