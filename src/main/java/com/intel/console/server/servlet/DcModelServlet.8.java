package com.intel.console.server.servlet;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.NameRequest;
import com.intel.console.server.bean.dcModel.AddEditCustomAttributeRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateDeviceRequest;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.TestOsConnInfo;
import com.intel.console.server.bean.dcModel.TestRestConnInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.FileUploadUtility;
import com.intel.console.server.provisioning.FirmwareUpdateManager;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Request handlers for custom attributes, firmware upload, export and update,
 * system configuration files, room background images and connection tests.
 */
public class DcModelServlet extends BaseServlet {

	private String updateCustomAttribute(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		AddEditCustomAttributeRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (AddEditCustomAttributeRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		// The old definition is read before the update so the action log can record both the old
		// and the new values.
		CustomAttributeDef oldData = CustomAttributeHandler.getCustomAttributeById(reqData.getId());
		CustomAttributeHandler.updateCustomAttribute(reqData.getId(), reqData.getName());
		ActionLogger.info("username=" + context.user +  ",action=updateCustomAttribute,newData=" + reqData + ",oldData=" + oldData);
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String removeCustomAttribute(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		
		CustomAttributeHandler.removeCustomAttribute(reqData.getId());
		ActionLogger.info("username=" + context.user +  ",action=removeCustomAttribute,reqData=" + reqData);
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}
	
	private String addCustomAttribute(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		AddEditCustomAttributeRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (AddEditCustomAttributeRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		CustomAttributeHandler.addCustomAttribute(reqData.getName(), reqData.getType());
		ActionLogger.info("username=" + context.user +  ",action=addCustomAttribute,reqData=" + reqData);
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String getAllCustomAttributes(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{		
		JobResponse response = new JobResponse();
		// Passing true is a flag defined by CustomAttributeHandler. Its meaning is not decided
		// here.
		response.setResponseObj(CustomAttributeHandler.enumerateCustomAttributes(true));
		return writeJavaObjToResponse(resp, response);
	}

	private String uploadPreconfigFirmware(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		InputStream is = null;
		String name = null;
		JobContext context = getJobContext(req);
		try{
			// A multipart part is tried first. IllegalStateException and ServletException mean the
			// request is not usable as multipart, so they are swallowed and the FileUploadUtility
			// fallback below is tried.
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				name = part.getName();
				is = part.getInputStream();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		// Reached when there was no part or the multipart parse failed. The name is taken from the
		// same fallback source as the stream, so the two stay consistent.
		if(is == null){
			name = FileUploadUtility.getInputName(req);
			is = FileUploadUtility.getInputStream(req);
		}
		
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		try{
			// The client-supplied name is reduced to its last path segment before it is logged or
			// used to save the file.
			name = baseFileName(name);
			if(name == null)
				name = "preconfig_firmware.zip";
			ActionLogger.logUploadImgfile(context.user,"upload pre-config firmware image file",name);
			String type = req.getParameter("type");
			JobResponse response = new JobResponse();
			// The "type" parameter must be present and numeric. A missing or non-numeric value
			// throws NumberFormatException, and the stream is still closed by the finally block.
			response.setResponseObj(FirmwareUpdateManager.getInstance().savePreconfigFirmwareFile(is, name, Integer.parseInt(type)));
			return writeJavaObjToResponse(resp, response);
		}finally{
			// The upload stream is closed even when saving or writing the response throws.
			is.close();
		}
	}

	
	private static String baseFileName(String name) {
		if(name == null)
			return null;
		// Both '/' and '\' count as separators, since client file names may use either. For
		// example "C:\fw\a.zip" and "dir/a.zip" both give "a.zip". When there is no separator, idx
		// is -1 and the whole name is kept.
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(idx + 1).trim();
		// Empty, "." and ".." are rejected so the name cannot point at a directory. The caller
		// then falls back to its default name.
		if(base.isEmpty() || base.equals(".") || base.equals(".."))
			return null;
		return base;
	}

	private String uploadFirmware(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		InputStream is = null;
		JobContext context = getJobContext(req);
		try{
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				is = part.getInputStream();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		if(is == null)
			is = FileUploadUtility.getInputStream(req);
		
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		try{
			JobResponse response = new JobResponse();
			// Every upload is saved under the fixed name "firmware.zip", whatever name the client
			// sent.
			response.setResponseObj(FirmwareUpdateManager.getInstance().saveFirmwareFile(is, "firmware.zip"));
			return writeJavaObjToResponse(resp, response);
		}finally{
			is.close();
		}
	}
	
	private String uploadSystemConfiguration(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
		InputStream is = null;
		JobContext context = getJobContext(req);
		try{
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				is = part.getInputStream();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		if(is == null)
			is = FileUploadUtility.getInputStream(req);
		
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		try{
			JobResponse response = new JobResponse();
			response.setResponseObj(FirmwareUpdateManager.getInstance().saveSystemConfFile(is));
			return writeJavaObjToResponse(resp, response);
		}finally{
			is.close();
		}
	}
	private String exportFirmwareResult(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		FirmwareUpdateDeviceRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (FirmwareUpdateDeviceRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		// This is a two-step download. The request is parked in the session here, and the client
		// receives this URL with "Do" appended, for example ".../exportFirmwareResult" becomes
		// ".../exportFirmwareResultDo". That second request then streams the CSV.
		req.getSession().setAttribute("exportFirmwareResultID", reqData);
		String url = req.getRequestURL().toString();
		url += "Do";
		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);
	}
	private String exportFirmwareResultDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		// The attribute is read but not removed, so repeated calls to the Do URL export the same
		// request again. When nothing was stored, the method returns null with no body.
		Object obj = req.getSession().getAttribute("exportFirmwareResultID");
		if(obj == null)
			return null;
		FirmwareUpdateDeviceRequest reqData = (FirmwareUpdateDeviceRequest)(obj);
		
		PrintWriter writer = null;
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=result.csv");
		
		try{
			writer = resp.getWriter();
			//write the UTF-8 byte order mark
			writer.print('\uFEFF');
		}catch(Exception e){
			return null;
		}
		try{
			FirmwareUpdateManager.getInstance().exportFirmwareResult(writer, reqData, -1);
		}catch(Exception e){
			AppLogger.error("Export firmware result failed with exception:" + e.getMessage());
		}
		return null;
	}
	
	private String checkFirmwareDeviceCap(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(FirmwareUpdateManager.getInstance().checkFirmwareDeviceCap(reqData.getId(), -1));
		return writeJavaObjToResponse(resp, response);
	}
	
	private String cancelFirmwareSimpleUpdateInQueue(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
	    FirmwareUpdateManager.getInstance().cancelFirmwareSimpleUpdateInQueue(reqData.getId(), -1);
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String cancelProvisioningTaskInQueue(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
	    FirmwareUpdateManager.getInstance().cancelProvisioningTaskInQueue(reqData.getId(), -1);
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	}

	private String getSysConfResultFile(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		NameRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (NameRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null || reqData.getName() == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		// The name is checked against the data-files folder before it is stored in the session.
		// The Do step trusts the stored name.
		if(!ConsoleUtility.isInDataFilesFolder(reqData.getName()))
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		
		req.getSession().setAttribute("SysConfRequest", reqData.getName());
		String url = req.getRequestURL().toString();
		url += "Do";
		JobResponse response = new JobResponse();
		response.setResponseObj(url);
		return writeJavaObjToResponse(resp, response);

	}
	
	private String getSysConfResultFileDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		Object obj = req.getSession().getAttribute("SysConfRequest");
		if(obj == null)
			return null;
		String filename = (String)(obj);
		OutputStream os = null;
		resp.setContentType("application/x-download");
		// The file name goes into the header as-is, without quoting. Names containing spaces or
		// ';' may be cut short by the client.
		resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
		try{
			os = resp.getOutputStream();
		}catch(Exception e){
			return null;
		}

		FirmwareUpdateManager.getInstance().getSysConfResultFile(os, filename);
		return null;
	}
	
	private String getSingleSystemSettings(HttpServletRequest req, HttpServletResponse resp)throws IOException, ConsoleException{
		JobResponse response = new JobResponse();
		response.setResponseObj(FirmwareUpdateManager.getInstance().getSingleSystemSettings());
		return writeJavaObjToResponse(resp, response);			
	}
	
	private String getRoomBKImg(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		JobResponse response = new JobResponse();
		
		OutputStream os = null;
		// The output stream is opened before the request is validated. An error response for bad
		// input is therefore written through a stream the servlet has already taken. When no image
		// is found, the JobResponse at the end is written after the stream is closed.
		try{
			os = resp.getOutputStream();
		}catch(Exception e){
			return null;
		}
		
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null || reqData.getId() == null || reqData.getId().length < 2){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		// The id array is [snapshotId, roomId]. Snapshot 0 means the live layout in the database,
		// and any other value reads from that layout snapshot. The length check above ensures both
		// entries exist.
		int snapshotId = reqData.getId()[0];
		int roomId = reqData.getId()[1];
		FileInputStream is = null;
		try{
			byte[] fileData = null;
			if(snapshotId == 0){
				fileData = DatabaseAccess.getInstance().getRoomBackgroundImg(roomId);
			}else{
				fileData = LayoutSnapshotManager.getInstance().getRoomBackgroundImg(snapshotId, roomId);
			}
			if(fileData != null){
				boolean isPNG = false;
				// Only bytes 1 to 3 are tested, so any image that is not a PNG is labelled
				// image/jpeg. An array shorter than four bytes makes this throw an index
				// exception. That exception is caught below and only logged, so nothing is
				// written.
				if(fileData[1] == 'P' &&
				fileData[2] == 'N' &&
				fileData[3] == 'G'){
					isPNG = true;
				}
				if(isPNG){
					resp.addHeader("Content-Type", "image/png");
				}else{
					resp.addHeader("Content-Type", "image/jpeg");
				}
		    	os.write(fileData);
			}
		}catch(Exception e){
			AppLogger.error(e);
		}finally{
			// This closes the response output stream whether or not any image bytes were written.
			try{os.close();}catch(IOException e){}
			try{if(is != null) is.close();}catch(IOException e){}
		}
		return writeJavaObjToResponse(resp, response);
	 }
	
	 private String setRoomBKImg(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException{
		InputStream is = null;
		long size = 0;
		JobContext context = getJobContext(req);
		try{
			Part part = req.getPart("uploadedfile0");
			if(part != null){
				is = part.getInputStream();
				// The size comes from the part. It stays 0 only if there is no part, and in that
				// case the method has already returned.
				size = part.getSize();
			}
		}catch(IllegalStateException e){
		}catch(ServletException e){
		}
		
		// Only the multipart part is accepted here; there is no FileUploadUtility fallback like
		// the firmware uploads have.
		if(is == null){
			return errorResponse(resp, context, -1, "request data is empty or in invalid format");
		}

		IdRequest reqData = null;
		if(context.jobRequest != null){
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
	
		try{
			JobResponse response = new JobResponse();
			// The long size is cast to int, so a part larger than Integer.MAX_VALUE bytes would
			// wrap to a wrong length.
			DatabaseAccess.getInstance().setRoomBKImg(reqData.getId(), is, (int)size);
	        response.setResponseObj(null);
			return writeJavaObjToResponse(resp, response);
		}finally{
			is.close();
		}
	 }
	
	
	 private String setRoomBKImgPos(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		RoomBackgroundData reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (RoomBackgroundData)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		DatabaseAccess.getInstance().setRoomBKImgPos(reqData);
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	 }
	
	 private String removeRoomBKImg(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		IdRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}		
		DatabaseAccess.getInstance().removeRoomBKImg(reqData.getId());
		JobResponse response = new JobResponse();
        response.setResponseObj(null);
		return writeJavaObjToResponse(resp, response);
	 }
	
	 private String getRoomBKImgPos(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{
		IdArrayRequest reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (IdArrayRequest)context.jobRequest.getRequestObj();
		}
		if(reqData == null || reqData.getId() == null || reqData.getId().length < 2){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		
		int snapshotId = reqData.getId()[0];
		int roomId = reqData.getId()[1];
		RoomBackgroundData bkData = null;
		// The same [snapshotId, roomId] convention as getRoomBKImg applies, with 0 selecting the
		// live database layout.
		if(snapshotId == 0){
			bkData = DatabaseAccess.getInstance().getRoomBackgroundImgPos(roomId);
		}else{
			bkData = LayoutSnapshotManager.getInstance().getRoomBackgroundImgPos(snapshotId, roomId);
		}
		JobResponse response = new JobResponse();
		response.setResponseObj(bkData);
		return writeJavaObjToResponse(resp, response);
	 }
	
	 private String testOSConnection(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
		TestOsConnInfo reqData = null;
		JobContext context = getJobContext(req);
		if(context.jobRequest != null){
			reqData = (TestOsConnInfo)context.jobRequest.getRequestObj();
		}
		if(reqData == null){
			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
		}
		ArrayList<Property> propList = new ArrayList<Property>();
		propList.add(new Property(EntityProperty.INBAND_OS_TYPE,reqData.getOsType()));
		propList.add(new Property(EntityProperty.INBAND_ADDRESS,reqData.getOsAddress()));
		propList.add(new Property(EntityProperty.INBAND_USERNAME,reqData.getOsUsername()));
		propList.add(new Property(EntityProperty.INBAND_PASSWORD,reqData.getOsPassword()));
		// The SSH port is added only when it is positive. A value of 0 or less omits it, so the
		// stub's default applies.
		if(reqData.getSshPort() > 0) {
			propList.add(new Property(EntityProperty.INBAND_SSH_PORT,Integer.toString(reqData.getSshPort())));
		}
		
		try{
			JobResponse response = new JobResponse();
			// Success is signalled only by the absence of an exception. The stub's return value is
			// not used.
			DcmStub.detectEntity(ProtocolType.INBAND_PROTOCOL, propList.toArray(new Property[0]));
			//the connection is ok, no error from stub
			response.setResponseCode(0);
			return writeJavaObjToResponse(resp, response);
		}catch(ConsoleStubException e){
			// Stub failures keep both the console and SDK error codes. Any other failure is
			// reported with code 0 and its message.
			return errorResponse(resp, context, e.getErrorCode(), e.getSDKErrorCode(), e.getMessage());
		}catch(Exception e){
			return errorResponse(resp, context, 0, e.getMessage());
		}
	 }	
	
	 private String testRestConnection(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException{
 		TestRestConnInfo reqData = null;
 		JobContext context = getJobContext(req);
 		if(context.jobRequest != null){
 			reqData = (TestRestConnInfo)context.jobRequest.getRequestObj();
 		}
 		if(reqData == null){
 			return errorResponse(resp, context, 0, "request data is empty or in invalid format");
 		}
 		ArrayList<Property> propList = new ArrayList<Property>();
 		propList.add(new Property(EntityProperty.INBAND_ADDRESS,reqData.getRestAddress()));
 		// A port of 0 is still sent, as "0", unlike the SSH port in testOSConnection.
 		propList.add(new Property(EntityProperty.INBAND_REST_PORT, "" + reqData.getRestPort()));
 		propList.add(new Property(EntityProperty.INBAND_REST_USERNAME,reqData.getRestUsername()));
 		propList.add(new Property(EntityProperty.INBAND_REST_PASSWORD,reqData.getRestPassword()));
 		try{
 			JobResponse response = new JobResponse();
 			DcmStub.detectEntity(ProtocolType.INBAND_PROTOCOL, propList.toArray(new Property[0]));
 			response.setResponseCode(0);
 			return writeJavaObjToResponse(resp, response);
 		}catch(ConsoleStubException e){
 			return errorResponse(resp, context, e.getErrorCode(), e.getSDKErrorCode(), e.getMessage());
 		}catch(Exception e){
 			return errorResponse(resp, context, 0, e.getMessage());
 		}
 	}

 	private String getModelList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException{		
 		JobResponse response = new JobResponse();
 		response.setResponseObj(DcModel.getModelList(-1));
 		return writeJavaObjToResponse(resp, response);
 	}
		

}
