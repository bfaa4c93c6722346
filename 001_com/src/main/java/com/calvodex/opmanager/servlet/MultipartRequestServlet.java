/*
 * Manages image files under the maps and deviceicons folders, for logged-in admin users only.
 * After the permission check, the request is routed by its parameters and content type. A
 * customIcon value of delete removes one icon file, and a multipart form saves each uploaded image
 * under a timestamped name. An octet-stream body is sent straight back as a downloadable
 * attachment. Each file route first reduces the supplied name to its last path segment and accepts
 * only jpeg, jpg, png or gif extensions. The multipart route reports its result through
 * sendResponse as a small XML document.
 */
package com.calvodex.opmanager.servlet;

import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class MultipartRequestServlet extends HttpServlet{
    
    /**
     * GET is handled exactly like POST.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       doPost(request,response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                
        // fileName is shared by all routes. On the upload route it ends up holding the last stored
        // name and decides the status reported at the end.
        String fileName = null;
        try {
            
            /*Code to validate Permission for custom image upload*/
            boolean isUnauthorized = true;
            // Access needs a principal, a domainName session attribute and admin rights for that
            // pair. Any missing piece leaves isUnauthorized true, so the request ends with 401.
            // getSession creates a session if none exists.
            if(request.getUserPrincipal()!=null){
                String userName = request.getUserPrincipal().getName();
                String domainName = (String) request.getSession().getAttribute("domainName");
                if ((userName != null) && (domainName != null)) {
                    boolean isAdminUser = UserUtil.getInstance().isAdminUser(userName,domainName);
                    isUnauthorized = (isAdminUser) ? false : isUnauthorized ;
                }
            }
            if(isUnauthorized){
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorized request");
                return;
            }
            
            
            String custom = request.getParameter("customIcon");
            if(custom!=null && custom.equals("delete")){
                fileName = request.getParameter("fileName");
                String escapedStr = StringEscapeUtils.escapeHtml4(fileName);
                // The name must be non-blank and unchanged by escapeHtml4, so it cannot contain
                // characters that function rewrites, such as &, <, > or double quotes. A name
                // failing this ends the request with an empty response.
                if(fileName!=null && !fileName.trim().equals("") && (escapedStr!=null) && escapedStr.equals(fileName)){
                        // getName drops any directory prefix written with either slash, so
                        // a/b\c.png becomes c.png and the file is resolved inside deviceicons.
                        fileName = FilenameUtils.getName(fileName);
                        String ext = FilenameUtils.getExtension(fileName);
                    if(!(fileName.indexOf("..\\")==-1) ||!(ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif")) ){
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "File format/path is not a valid one");
                        return;
                    }
                    File filePath = new File(NmsUtil.AIM_ROOT + File.separator + "images" + File.separator + "deviceicons" + File.separator + fileName);
                    // The result of delete is ignored and nothing is written, so the caller gets
                    // the same empty response whether or not the file existed.
                    filePath.delete();
                    return;
                }
                return;
            }
            
            // to check if the multipart form is posted 
            if(StringUtils.startsWith(request.getContentType(), "multipart/form-data")){
                // Create a new file upload handler
                FileItemFactory factory = new DiskFileItemFactory();
                // Default DiskFileItemFactory settings decide how parts are buffered. A parse
                // failure is reported as status false with an empty name.
                ServletFileUpload upload = new ServletFileUpload(factory);

                // Parse the request
                List items = null;
                try {
                    items = upload.parseRequest(request);
                } catch (FileUploadException e) {
                    e.printStackTrace();
                    sendResponse(false, "", response);
                    return;
                }

                // Process the uploaded items
                Iterator itr = items.iterator();

                // Items are handled in order. Any rejection below returns at once, so files
                // written before it stay on disk and later parts are not processed.
                while (itr.hasNext()) {
                    FileItem item = (FileItem) itr.next();

                    // Form fields are skipped, only uploaded files are handled
                    if (item.isFormField()) {
                    } 
                    else {
                   try 
                   {
                    String contentType = item.getContentType();
                    // Parts without a content type skip every check and write, but still reach the
                    // log line after this block.
                    if(contentType!=null)
                    {
                     // Handle Uploaded files.
                    String fileType= "";
                    String[] strArray = contentType.split("/");
                    // The major type, the text before the first slash, must be image for the check
                    // below.
                    fileType = strArray[0];                         
                    // The size is in whole kilobytes by integer division. Against the limit of
                    // 3*1024 = 3072, a file of 3,146,751 bytes passes as 3072, while one of
                    // 3,146,752 bytes becomes 3073 and is rejected with 406.
                    long fSize = item.getSize() / 1024;
                    fileName = FilenameUtils.getName(item.getName());
                    String escapedStr = StringEscapeUtils.escapeHtml4(fileName);
                    if(escapedStr==null || !escapedStr.equals(fileName)){
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Filename is vulnerable, Give proper file");
                        return;
                    }
                    String ext = FilenameUtils.getExtension(fileName);
                    // The extension whitelist and the image major type are checked together. Any
                    // failure gives 403 and a log entry.
                    if(     (fileName.indexOf("..\\")!=-1)||
                            !(ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") 
                            || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif")) ||
                            !(fileType.equalsIgnoreCase("image")) ){
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "File format/path is not valid");
                        OpManagerLogger.printLog(3, "File format is not valid "+fileName );
                        return;
                    }
                    if(fSize>3*1024){
                        response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,"File size should be less than 3 MB");
                        return;
                    }
                    File fullFilePath = new File(NmsUtil.AIM_ROOT + File.separator + "images" + File.separator + "maps" + File.separator + fileName);
                    if(custom!=null && custom.equals("true")){
                        fullFilePath = new File(NmsUtil.AIM_ROOT + File.separator + "images" + File.separator + "deviceicons" + File.separator + fileName);
                    }
                    // The stored name is the first dot-separated segment, then
                    // day_month_year_hour_minute_second with no zero padding, then a dot and the
                    // last segment. Middle segments are dropped, so a.b.png keeps only a and png.
                    // The month gets +1 because Calendar months count from zero. Two uploads
                    // sharing first and last segments within the same second resolve to the same
                    // path.
                    String[] temp = fileName.split("\\.");
                    int tempLen = temp.length;
                    Calendar curCal =new GregorianCalendar();
                    int sec =  curCal.get(Calendar.SECOND);
                    int min = curCal.get(Calendar.MINUTE);
                    int hrs = curCal.get(Calendar.HOUR_OF_DAY);
                    int day = curCal.get(Calendar.DATE);
                    int month = curCal.get(Calendar.MONTH)+1;
                    int year= curCal.get(Calendar.YEAR);
                    StringBuilder name=new StringBuilder();
                    name.append(temp[0]).append(day).append("_").append(month).append("_").append(year).append("_").append(hrs).append("_").append(min).append("_").append(sec).append(".").append(temp[tempLen-1]);
                    fileName = name.toString();
                     fullFilePath = new File(NmsUtil.AIM_ROOT + File.separator + "images" + File.separator + "maps" + File.separator + fileName);
                    // customIcon=true places the file in deviceicons; any other value leaves it in
                    // maps.
                    if(custom!=null && custom.equals("true")){
                        fullFilePath = new File(NmsUtil.AIM_ROOT + File.separator + "images" + File.separator + "deviceicons" + File.separator + fileName);
                    }
                    item.write(fullFilePath);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                   sendResponse(false, "", response);
                    return;
                }  
                OpManagerLogger.printLog(3, " The new bview bgImage is saved. The filename is "+fileName);
                    }
            }
            // Reaching here with a non-null fileName means every file part with a content type was
            // written, so status is true with the last stored name. With no such parts, status is
            // false and the name is empty.
            sendResponse(fileName != null, fileName == null ? "" : fileName, response);
            return;
            
        }
        else if(StringUtils.startsWith(request.getContentType(), "application/octet-stream")){
            ServletOutputStream out = null;
            ServletInputStream instream = null;
            try{
                fileName = request.getParameter("name");
                String escapedStr = StringEscapeUtils.escapeHtml4(fileName);
                // A name failing these checks writes nothing and goes straight to the finally
                // block.
                if(fileName!=null && !fileName.trim().equals("") && (escapedStr!=null) && escapedStr.equals(fileName)){
                    fileName = FilenameUtils.getName(fileName);
                    String ext = FilenameUtils.getExtension(fileName);
                    if(     (fileName.indexOf("..\\")==-1)&&
                        ( ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") 
                        || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif"))){
                        response.setContentType("image/jpeg");
                        response.setHeader("Content-Disposition","attachment; filename="+fileName);
                        out = response.getOutputStream();
                        // The content length is copied from the request, so the declared size
                        // matches the body read below.
                        response.setContentLength(request.getContentLength());
                        instream = request.getInputStream();
                        int val;
                        // the request body is echoed back as the attachment
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream(512);
                        // The body is read one byte at a time into memory and written out in a
                        // single call once the stream ends.
                        while ((val=instream.read())!=-1) {
                        outStream.write(val);
                        }
                        outStream.writeTo(out);
                        return;
                    }
                    else{
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "File format/path is not valid");
                        OpManagerLogger.printLog(3, "File format is not valid "+fileName );
                        return;
                    }
                }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{    //safe close to nullify the exception
                // Each close has its own try. A null stream, which is the case whenever validation
                // failed, or a failing close on one stream therefore does not skip the other.
                out.close();
            }
            catch(Exception exc){
            }try{
                instream.close();
            }
            catch(Exception exc){
            }
        }
    }
            else{
                // Any other content type is only logged; the response stays empty.
                OpManagerLogger.printLog(3, " It is not a multipart data. Hence the request is not proccessed.");
                return;
            }
        } catch (Exception ex) {          
            ex.printStackTrace();            
        }
    
}
    
    /**
     * Writes the status and name as attribute values in a fixed XML envelope, inserting the name
     * as given. On the upload route that name has passed the escapeHtml4 equality check and was
     * rebuilt from its segments and a numeric stamp.
     */
    private void sendResponse(boolean status, String fileName, HttpServletResponse response)
    {
        try
        {
            response.setContentType("text/xml; charset=utf-8");     
            PrintWriter out = response.getWriter();                 
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            out.println("<response>");
            out.println("<status value=\""+status+"\" />");
                out.println("<fileName value=\""+fileName+"\" />");
                out.println("</response>");
            out.flush();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }    
}
