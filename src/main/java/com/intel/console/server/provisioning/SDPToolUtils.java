/*
 * Reads and writes the SDPTool JSON config kept beside the console config file, turning one
 * product entry into a ProvConfig bean and back. Reading goes getFruConfigContent, which parses
 * the config and its template and picks the product keyed by the requested FRU value, then
 * getFruConfig, which turns its paths into paths relative to data_files. Writing goes
 * setFruConfig, then saveFruConfig, which edits that product map in place with checked absolute
 * paths, then serializes the whole config. Finally saveFruConfigContent re-parses that text with
 * checkFruConfigContent before writing it over the file. File paths are resolved against the
 * process working directory.
 */
package com.intel.console.server.provisioning;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.intel.console.server.bean.dcModel.GetProvConfigReq;
import com.intel.console.server.bean.dcModel.ProvConfig;
import com.intel.console.server.bean.dcModel.SetProvConfigReq;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SDPToolUtils {
	
	/**
	 * System property holding the console config path; only its parent folder is used here.
	 */
	private static final String CONFIG_FILE_PROPERTY = "console.config.file";
	private static final String CONFIG_FILE_SDPTOOL = "SDPTool_Config.json";
	private static final String CONFIG_FILE_FOLDER = "conf";
	private static final String CONFIG_FILE_TEMPLATE = "SDPTool_Config_Template.json";

	public static final int UPDATE_TYPE_SUP = 1;
	public static final int UPDATE_TYPE_CUP = 0;
	
	/**
	 * When the console.config.file property is set, the SDPTool files are looked for beside that
	 * file, in the same folder. For example, "/opt/c/conf/console.config.xml" becomes
	 * "/opt/c/conf/SDPTool_Config.json". Without the property, the path is relative to the working
	 * directory, under "conf".
	 */
	private static String getConfFilename(String filename) {
		String confPath = System.getProperty(CONFIG_FILE_PROPERTY);
		if (confPath == null) {
			confPath = CONFIG_FILE_FOLDER + File.separator + filename;
		} else {
			// A bare name such as "console.xml" has no parent, and new File(null, name) then
			// yields just the name, relative to the working directory.
			confPath = new File(new File(confPath).getParentFile(), filename).getPath();
		}
		return confPath;
	}
	
	/**
	 * Returns the whole template as a map, or null when it is missing or unparseable; callers then
	 * carry on with a null default product.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getConfigTemplate() {
		String confPath = getConfFilename(CONFIG_FILE_TEMPLATE);
		
		JsonFactory jf = new JsonFactory();
		jf.enable(JsonParser.Feature.ALLOW_COMMENTS);
		ObjectMapper mapper = new ObjectMapper(jf);
		try {
			return mapper.readValue(new File(confPath), HashMap.class);
		} catch (IOException e) {
			AppLogger.error("Error parsing conf:" + confPath + " | " + e);
		}
		return null;
	}
	
	/**
	 * Get the content of SDPTool config json file, including comments.
	 * @return String of SDPTool config json
	 */
	public static String getFruConfigString() {
		String data = "";

		String confFile = getConfFilename(CONFIG_FILE_SDPTOOL);
		try {
			// Decoded with the platform default charset; on any read error the empty string is
			// returned, so callers cannot tell a missing file from an empty one.
			data = new String(Files.readAllBytes(Paths.get(confFile)));
    	} catch (IOException e) {
    		AppLogger.error("Error read file:" + confFile + " | " + e);
    	}
		return data;
	}
	
	/**
	 * Try to load FRU information from SDPTool Config json file.
	 * @param reqData - Bean contain type (FRU Field name) and FRU value to load
	 * @return ProvConfig bean including all detailed information of FRU configuration
	 */
	@SuppressWarnings("unchecked")
	public static ProvConfig getFruConfigContent(GetProvConfigReq reqData) {
		String confPath = getConfFilename(CONFIG_FILE_SDPTOOL);
		
		Map<String, Object> fruTemplate = getConfigTemplate();
		Object fruProduct = null;
		Map<String, Object> fruRequest = null;
		
		// The template's Products.Product entry is the default product used for FRU values not yet
		// in the config.
		if (fruTemplate != null) {
			Object products = fruTemplate.get("Products");
			if (products instanceof HashMap<?, ?>) {
				fruProduct = ((HashMap<?, ?>)products).get("Product");
			}
		}
		
		JsonFactory jf = new JsonFactory();
		jf.enable(JsonParser.Feature.ALLOW_COMMENTS);
		ObjectMapper objectMapper = new ObjectMapper(jf).enable(SerializationFeature.INDENT_OUTPUT);
		// Keeps map keys in the order they were read, so a saved file keeps its layout instead of
		// being sorted.
		objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, false);		
		try {
			SDPToolConfig sdpConfig = objectMapper.readValue(new File(confPath), SDPToolConfig.class);
			String fruField = sdpConfig.getFruField();
			String fruValue = reqData.getFruValue();
			
			// Only a request whose FRU field matches the config's FruField, ignoring case, gets a
			// result; any other field yields null.
			if (fruField != null && fruField.equalsIgnoreCase(reqData.getFruField())) {
				Map<String, Object> products = sdpConfig.getProducts();
				// A new FRU value gets the template product, but only in this in-memory copy;
				// nothing is written to disk here.
				if (!products.containsKey(fruValue)) {
					products.put(fruValue, fruProduct);
				}
				fruRequest = (Map<String, Object>)products.get(fruValue);
				
				return getFruConfig(fruRequest);
			}
		} catch (IOException e) {
			AppLogger.error("Error parsing conf:" + confPath + " | " + e);
		}
		return null;
	}

	/**
	 * Converts stored absolute paths to ones relative to the data folders. Example: with working
	 * directory /srv/console, rootImg is "/srv/console/data_files/firmware_preconfig/", so
	 * SUPFolder "/srv/console/data_files/firmware_preconfig/bios/v2" becomes supPath "bios/v2",
	 * while a path not containing rootImg is kept whole.
	 */
	@SuppressWarnings("unchecked")
	private static ProvConfig getFruConfig(Map product) {
		ProvConfig conf = new ProvConfig();
		
		// The root comes from the working directory, so saveFruConfig must run with the same
		// directory to rebuild matching absolute paths.
		String rootPath = Path.of("").toAbsolutePath().toString() + File.separator + "data_files" + File.separator;
		conf.setDatafileRoot(rootPath);
		String rootImg = rootPath + "firmware_preconfig" + File.separator;
		// INI paths are relative to data_files itself, not to firmware_preconfig.
		String rootIni = rootPath;
		
		Object update = product.get("update");
		if (update != null && update instanceof Map) {
			String cupFolder = (String)((Map) update).get("SUPFolder");
			// When rootImg occurs, the first rootImg.length() characters are cut off.
			if (cupFolder.contains(rootImg)) {
				conf.setSupPath(cupFolder.substring(rootImg.length()));
			} else {
				conf.setSupPath(cupFolder);
			}
			
			Object custom = ((Map) update).get("CustomUpdate");
			if (custom instanceof Map && ((Map) custom).containsKey("CustomFolder")) {
				String fwImage = (String)((Map) custom).get("CustomFolder");
				if (fwImage.contains(rootImg)) {
					conf.setFwImageFolder(fwImage.substring(rootImg.length()));
				} else {
					conf.setFwImageFolder(fwImage);
				}
			}
		}

		Object cupDeploy = product.get("cup_deploy");
		if (cupDeploy != null && cupDeploy instanceof Map && ((Map) cupDeploy).containsKey("cup")) {
			String cupFile = (String)((Map) cupDeploy).get("cup");
			if (cupFile.contains(rootImg)) {
				conf.setCupPath(cupFile.substring(rootImg.length()));
			} else {
				conf.setCupPath(cupFile);
			}
		}

		Object iniconfig = product.get("set_biosconfig_all");
		if (iniconfig != null && iniconfig instanceof Map && ((Map) iniconfig).containsKey("iniFile")) {
			String iniFile = (String)((Map) iniconfig).get("iniFile");
			if (iniFile.contains(rootIni)) {
				conf.setIniPath(iniFile.substring(rootIni.length()));
			} else {
				conf.setIniPath(iniFile);
			}
		}

		Object vmedia = product.get("vmedia");
		if (vmedia != null && vmedia instanceof Map) {
			String image = (String)((Map) vmedia).get("image");
			if (image != null && !image.isEmpty()) {
				try {
					URI uri = new URI(image);
					
					String strUri = uri.getScheme() + "://";
					if (uri.getHost() != null) {
						strUri += uri.getHost();
					} else {
						// A URI without a host, such as "nfs:/iso/a.iso", gets the literal
						// placeholder SERVER_ADDRESS.
						strUri += "SERVER_ADDRESS";
					}
					strUri += uri.getPath();
					conf.setMountISOPath(strUri);

					String userInfo = uri.getUserInfo();
					if (userInfo != null) {
						// Takes the text before the first colon; user info without a colon is used
						// whole.
						conf.setMountIsoUsername(userInfo.split(":")[0]);
					}
				} catch (URISyntaxException e) {
					AppLogger.error("Error vmedia info: " + e);
				}
			}
		}
		return conf;
	}
		
	/**
	 * Returns true only when the text parses as an SDPToolConfig, comments allowed; any exception
	 * gives false. It gates every write in saveFruConfigContent.
	 */
	public static boolean checkFruConfigContent(String content) {
		boolean result = false;
		try {
			// Encoded with the platform default charset.
			byte[] mapData = content.getBytes();
			
			JsonFactory jf = new JsonFactory();
			jf.enable(JsonParser.Feature.ALLOW_COMMENTS);
			ObjectMapper objectMapper = new ObjectMapper(jf);
			SDPToolConfig sdpConfig = objectMapper.readValue(mapData, SDPToolConfig.class);
			
			result = true;
		} catch (Exception e) {
			AppLogger.error("Error parsing json content: " + e);
		}

		return result;
	}
	
	/*
	 * Note: save the FRU config back to the SDPTool config json file.
	 */
	@SuppressWarnings("unchecked")
	public static boolean setFruConfig(SetProvConfigReq conf) throws Exception {
		String confPath = getConfFilename(CONFIG_FILE_SDPTOOL);
		
		Map<String, Object> fruTemplate = getConfigTemplate();
		Object fruProduct = null;
		Map<String, Object> fruRequest = null;
		
		if (fruTemplate != null) {
			Object products = fruTemplate.get("Products");
			if (products instanceof HashMap<?, ?>) {
				fruProduct = ((HashMap<?, ?>)products).get("Product");
			}
		}
		
		File file = new File(confPath);
		FileReader reader = null;
		
		JsonFactory jf = new JsonFactory();
		jf.enable(JsonParser.Feature.ALLOW_COMMENTS);
		ObjectMapper objectMapper = new ObjectMapper(jf).enable(SerializationFeature.INDENT_OUTPUT);
		objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, false);		
		try {
			SDPToolConfig sdpConfig = objectMapper.readValue(new File(confPath), SDPToolConfig.class);
			String fruField = sdpConfig.getFruField();
			String fruValue = conf.getFruValue();
			Map<String, Object> products = sdpConfig.getProducts();
			
			// The template product is added only when the field matches and the value is new;
			// otherwise whatever entry already exists under fruValue is used.
			if (fruField != null && fruField.equalsIgnoreCase(conf.getFruField()) && !products.containsKey(fruValue)) {
				products.put(fruValue, fruProduct);
			}
			fruRequest = (Map<String, Object>)products.get(fruValue);
			
			// Edits the product map inside sdpConfig in place, so serializing sdpConfig next
			// carries the changes.
			saveFruConfig(conf, fruRequest);

			String content = objectMapper.writeValueAsString(sdpConfig);
			
			saveFruConfigContent(content);
			
			return true;
		} catch (IOException e) {
			AppLogger.error("Error parsing conf:" + file + " | " + e);
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void saveFruConfig(SetProvConfigReq conf, Map product) throws Exception {
		String rootPath = Path.of("").toAbsolutePath().toString() + File.separator + "data_files" + File.separator;
		String rootImg = rootPath + "firmware_preconfig" + File.separator;
		String rootIni = rootPath;
		
		Object update = product.get("update");
		if (update != null && update instanceof Map) {
			String cupFolder = conf.getConf().getSupPath();
			if (!Objects.equals(cupFolder, (String)((Map) update).get("SUPFolder"))) {
				if (cupFolder == null || cupFolder.isEmpty()) {
					((Map) update).put("SUPFolder", "");
				} else {
					validateFilename(rootImg, cupFolder);
					((Map) update).put("SUPFolder", rootImg + cupFolder);
				}
			}
			
			Object custom = ((Map) update).get("CustomUpdate");
			if (custom instanceof Map && ((Map) custom).containsKey("CustomFolder")) {
				String fwImage = conf.getConf().getFwImageFolder();
				if (!Objects.equals(fwImage, (String)((Map) custom).get("CustomFolder"))) {
					if (fwImage == null || fwImage.isEmpty()) {
						((Map) custom).put("CustomFolder", "");
					} else {
						validateFilename(rootImg, fwImage);
						((Map) custom).put("CustomFolder", rootImg + fwImage);
					}
				}
			}
		}

		Object cupDeploy = product.get("cup_deploy");
		if (cupDeploy != null && cupDeploy instanceof Map && ((Map) cupDeploy).containsKey("cup")) {
			String cupFile = conf.getConf().getCupPath();
			if (!Objects.equals(cupFile, (String)((Map) cupDeploy).get("cup"))) {
				if (cupFile == null || cupFile.isEmpty()) {
					((Map) cupDeploy).put("cup", "");
				} else {
					validateFilename(rootImg, cupFile);
					((Map) cupDeploy).put("cup", rootImg + cupFile);
				}
			}
		}

		Object iniconfig = product.get("set_biosconfig_all");
		if (iniconfig != null && iniconfig instanceof Map && ((Map) iniconfig).containsKey("iniFile")) {
			String iniFile = conf.getConf().getIniPath();
			if (!Objects.equals(iniFile, (String)((Map) iniconfig).get("iniFile"))) {
				if (iniFile == null || iniFile.isEmpty()) {
					((Map) iniconfig).put("iniFile", "");
				} else {
					validateFilename(rootIni, iniFile);
					((Map) iniconfig).put("iniFile", rootIni + iniFile);
				}
			}
		}

		Object vmedia = product.get("vmedia");
		String image = conf.getConf().getMountISOPath();
		if (vmedia != null && vmedia instanceof Map && image != null && !image.isEmpty()) {
			// Equal strings mean the image is unchanged and the stored value, credentials
			// included, is left alone.
			if (image.compareTo((String)((Map) vmedia).get("image")) != 0) {
				String user = conf.getConf().getMountIsoUsername();
				if (user != null && user.length() > 0) {
					// User and password are URL-encoded so a ':' or '@' inside them cannot break
					// the rebuilt URI.
					user = URLEncoder.encode(user, "UTF-8");
				}
				String pass = conf.getConf().getMountIsoPassword();
				if (pass != null && pass.length() > 0) {
					pass = URLEncoder.encode(pass, "UTF-8");
				}
				boolean clearPwd = conf.getConf().isMountIsoPasswordCleared();
				
				try {
					URI olduri = new URI((String)((Map) vmedia).get("image"));
					String oldUser = olduri.getRawUserInfo();
					
					URI newuri = new URI(image);
					// If the request lacks either credential, both are taken from the new URI's
					// user info, but only when it splits into exactly user and password.
					if (user == null || pass == null) {
						String newUser = newuri.getRawUserInfo();
						if (newUser != null) {
							String[] newInfo = newUser.split(":");
							if (newInfo.length == 2) {
								user = newInfo[0];
								pass = newInfo[1];
							}
						}
					}

					// A password still missing is kept from the stored URI, so editing only the
					// path keeps the saved password.
					if (pass == null && oldUser != null) {
						String[] oldInfo = oldUser.split(":");
						if (oldInfo.length == 2) {
							pass = oldInfo[1];
						}
					}

					String host = newuri.getHost();
					String path = newuri.getPath();
					String newImage = newuri.getScheme() + "://";
					// Credentials go into the URI only when both are non-empty and the clear flag
					// is unset; clearing drops the user as well as the password.
					if ((user != null && user.length() > 0) && (pass != null && pass.length() > 0) && !clearPwd) {
						newImage += user + ":" + pass + "@";
					}
					// A missing host or path throws, which aborts the whole save before the file
					// is written.
					if (host != null && !host.isEmpty()) {
						newImage += host;
					} else {
						AppLogger.error("invalid hostname in URI.");
						throw new Exception("Invalid hostname in VMedia Image Path!");
					}
					if (path == null || path.isEmpty()) {
						AppLogger.error("invalid path in URI.");
						throw new Exception("Invalid VMedia Image Path!");
					}
					newImage += path;
					((Map) vmedia).put("image", newImage);
				} catch (URISyntaxException e) {
					AppLogger.error("Error vmedia info: " + e);
					throw new Exception(e.getMessage());
				}
			}
		} else if ((image == null || image.isEmpty()) && vmedia instanceof Map) {
			((Map) vmedia).put("image", "");
		}
	}

	/**
	 * Writes only text that parses again; a parse failure or write error ends in the same generic
	 * exception.
	 */
	private static void saveFruConfigContent(String content) throws Exception {
		if (checkFruConfigContent(content)) {
			String confPath = getConfFilename(CONFIG_FILE_SDPTOOL);
			File file = new File(confPath);
			
			FileWriter writer = null;
			try {
				// FileWriter truncates the file and writes the whole content in the default
				// charset.
				writer = new FileWriter(file);
				writer.write(content);
				writer.close();
				// Set to null so the finally block does not close the writer a second time.
				writer = null;
				return;
			} catch (IOException e) {
				AppLogger.error("Error parsing conf:" + file + " | " + e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}
		}
		throw new Exception("Error save pre-config file!");
	}

	/**
	 * An empty name is accepted without checks; callers have already turned empty values into "".
	 */
	private static void validateFilename(String parent, String filename) throws Exception {
		if (filename == null || filename.length() == 0)
			return;
		
		final String regStr = "^[-a-zA-Z0-9\\._-[/]]+";
		if (!filename.matches(regStr)) {
			throw new Exception("Invalid filename, the legal characters in a filename are a-z A-Z 0-9 . - _ /");
		}
		
		// The target must exist under the root, so a path that has not been uploaded yet is
		// rejected.
		File path = new File(parent + filename);
		if (!path.exists()) {
			throw new Exception("File or Path [" + parent + filename + "] not exist!");
		} else {
		    // The canonical path resolves ".." and links; e.g. "../../etc" passes the character
		    // check but resolves outside the root and is rejected here.
		    if (!path.getCanonicalPath().startsWith(parent)) {
		    	throw new Exception("File or Path [" + path.getAbsolutePath() + "] not in specified path:" + parent);
		    }
		}
	}
}
