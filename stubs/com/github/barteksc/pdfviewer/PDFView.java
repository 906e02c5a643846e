// Stand-in for AndroidPdfViewer's PDFView (a PDF renderer, not served): a plain view that renders
// nothing and records the file it was told to load (getFile()).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;

public class PDFView extends View {
    private File file;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public File getFile() {
        return file;
    }

    public class Configurator {
        private final File source;

        private Configurator(File source) {
            this.source = source;
        }

        /**
         * Each option is accepted and dropped, so none of them affects load(); the library's
         * Configurator applies them when the document loads.
         */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            file = source;
            invalidate();
        }
    }
}
