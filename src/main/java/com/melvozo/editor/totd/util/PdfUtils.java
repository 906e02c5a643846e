package com.melvozo.editor.totd.util;

import f.d.b.k0;
import f.d.b.s;
import f.d.b.y0.r3;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfUtils {

    /**
     * Writes each image path in order as its own PDF page, with zero margins.
     */
    public static void imagesToPdf(ArrayList<String> strList, String pdfPath) {
        f.d.b.k_2 document = new f.d.b.k_2();
        document.e(0, 0, 0, 0);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pdfPath);
            r3.c0(document, fos);
            document.a();

            for (String str : strList) {
                s image = s.t0(str);
                float imageW = image.z0();
                float imageH = image.A0();
                // Width and height are passed in swapped order on purpose, as the existing note
                // warns.
                document.d(new k0(imageH, imageW)); //注意宽高的值位置。
                image.c1(1);
                document.c();
                document.b(image);

                System.out.println("add--" + str);
            }
            System.out.println("end");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            // The document is closed before the stream so its final content is written first.
            document.close();
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
