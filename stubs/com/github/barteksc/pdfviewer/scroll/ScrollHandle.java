// Stand-in for AndroidPdfViewer's ScrollHandle type (not served); only passed as null by the project.
package com.github.barteksc.pdfviewer.scroll;

/**
 * Declares none of the library interface's methods.
 */
public interface ScrollHandle {
}
