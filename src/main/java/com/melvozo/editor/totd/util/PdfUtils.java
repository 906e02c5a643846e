package com.melvozo.editor.totd.util;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfUtils {

    /**
     * Writes each image path in order as its own PDF page, with zero margins. Returns false when
     * an image or the file could not be written.
     */
    public static boolean imagesToPdf(ArrayList<String> imagePaths, String pdfPath) {
        boolean written = false;
        Document document = new Document();
        document.setMargins(0, 0, 0, 0);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pdfPath);
            PdfWriter.getInstance(document, fos);
            document.open();

            for (String imagePath : imagePaths) {
                Image image = Image.getInstance(imagePath);
                float imageWidth = image.getScaledWidth();
                float imageHeight = image.getScaledHeight();
                // Each page is exactly the image's size.
                document.setPageSize(new Rectangle(imageWidth, imageHeight));
                image.setAlignment(Image.ALIGN_CENTER);
                document.newPage();
                document.add(image);

                System.out.println("add--" + imagePath);
            }
            System.out.println("end");
            written = true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            // The document is closed before the stream so its final content is written first. With
            // no page added, closing throws.
            try {
                document.close();
            } catch (Exception e) {
                written = false;
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    written = false;
                }
            }
        }
        return written;
    }

}
