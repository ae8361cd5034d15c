/*
 * Extracts uploaded content and its file name from a servlet request. For non-multipart requests
 * getInputStream returns the raw body. For multipart requests it first tries Commons FileUpload
 * and takes the first non-form-field item. If parsing fails or finds no file item, it falls back
 * to the first Part from the servlet API. getInputName reads the first Part's content-disposition
 * header.
 */
package com.intel.console.server.infrastructure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUploadUtility {
    
    public static InputStream getInputStream(HttpServletRequest request) throws IOException {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            try {
                List items = upload.parseRequest(request);
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    FileItem item = (FileItem) iter.next();
                    if (item.isFormField()) {
                        continue;
                    }
                    return item.getInputStream();
                }
            } catch (Exception ex) {
                // Parse failures are ignored so that the servlet Part API gets a try at the same
                // request.
                ;
            }

            try {
                for (Part part : request.getParts()) {
                    return part.getInputStream();
                }
            } catch (ServletException ex) {
                return null;
            }
        } else {
            return request.getInputStream();
        }
        return null;
    }

    public static String getInputName(HttpServletRequest request) throws IOException {

        try {
            for (Part part : request.getParts()) {

                String header = part.getHeader("content-disposition");
                // Extracts the filename value without quotes: for form-data; name="f";
                // filename="a.csv" it returns a.csv. A header without filename= does not match,
                // and the whole header is returned.
                String fileName = header.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");

                return fileName;
            }
        } catch (ServletException ex) {
            return null;
        }
        return null;
    }
    
}
