/*
 * Holds the source file, name and output directory for an XAPK; the constructor ignores its
 * additionalFiles and file arguments.
 */
package app.action;

import java.io.File;
import java.util.ArrayList;

public class XapkFiles {
    public File sourceFile;
    public String fileName;
    public File outputDir;

    public XapkFiles(File sourceFile, ArrayList additionalFiles, File file, String fileName, File outputDir) {
        this.sourceFile = sourceFile;
        this.fileName = fileName;
        this.outputDir = outputDir;
    }
}
