/*
 * Looks in a cache folder for an update.xml that lists releases, keeps each release number above
 * the current version, and reads the matching per-major config file to find the package id. If
 * that package file is present, it writes a recovery command naming the package and signals the
 * main activity's handler. Otherwise it empties the cache folder. start drives the flow in this
 * order: getUpdateList, then startToUpgrade, which calls praseConf. One lazily created shared
 * instance is handed out by getInstance.
 */
package com.obnebex.novods.restfulserver;

import android.os.Message;
import android.util.Log;

import com.obnebex.novods.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocalUpgrade {

	private static final String LOG_TAG = "LocalUpgrade";
	
    private  static LocalUpgrade m_instance = null;
    /**
     * Holds update.xml, the update_N.x.xml config files and the packages themselves; cleanAll
     * empties it.
     */
    private static String CACHE_DIR = "/cache/upgrade";
    private static File RECOVERY_DIR =  new File("/cache/recovery");
    private static  File COMMAND_FILE =new File(RECOVERY_DIR, "command");
    /**
     * Taken from MainActivity.instance() when the object is built; it is used only to reach the
     * main handler.
     */
    MainActivity m_activity = MainActivity.instance();
    
	  public static LocalUpgrade getInstance() {
	        if (m_instance == null) {
	            m_instance = new LocalUpgrade();
	        }
	        return m_instance;
	  }
	  
	  /**
	   * currentVersion stays at 0.0f here, so every release whose UpdateNo parses above zero
	   * counts as pending. A missing update.xml returns at once and leaves the cache untouched.
	   */
	  public void start(){		  
		  Float currentVersion = 0.0f;
		  File updateXml = new File(CACHE_DIR+"/update.xml");
		  if(!updateXml.exists()){
			  Log.d(LOG_TAG,"Device is up to date");
			  return;
		  }
			  List<Float> upgradelist =getUpdateList(updateXml,currentVersion);		 
			  // An empty list also covers a parse failure, because getUpdateList returns whatever
			  // it had collected before the error.
			  if(upgradelist.size()>0){
				  Log.d(LOG_TAG,"Start to upgrade device");
				  startToUpgrade(upgradelist);
			  }
			  else{
				  Log.d(LOG_TAG,"Device is up to date");
				  cleanAll();
			  }
		 			 			 
		  
	  }
	  /**
	   * Reads each Release under the first UpgradeReleases element and compares its UpdateNo
	   * attribute as a float. The list keeps document order and keeps duplicates. Any exception,
	   * such as a missing root, a missing attribute or a non-numeric value, is logged and ends the
	   * scan, so the list holds the releases read up to that point.
	   */
	  public List<Float> getUpdateList(File updateConf,Float currentVersion){
		  List<Float>upgradelist= new ArrayList<Float>();		 
		  FileInputStream in = null;
		try {
			in = new FileInputStream(updateConf);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document document = db.parse(in);
			Element root =(Element) document.getElementsByTagName("UpgradeReleases").item(0);
			NodeList releases = root.getElementsByTagName("Release");
			Log.d(LOG_TAG,releases.getLength()+"");
			for(int i=0;i<releases.getLength();i++){
				Node release = releases.item(i);
				Node updateno = release.getAttributes().getNamedItem("UpdateNo");
				String version= updateno.getNodeValue();
				// Example: with currentVersion 0.0, UpdateNo "2.1" adds 2.1 and "0" adds nothing.
				if(currentVersion<Float.parseFloat(version)){
					upgradelist.add(Float.parseFloat(version));
				}
			}
			Log.d(LOG_TAG,upgradelist.toString());
		} catch (Exception e) {
			Log.d(LOG_TAG,"Update xml error");
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ignored) {}
			}
		}		 
		return upgradelist;		  
	  }
	  
	  /**
	   * Uses the last list entry, which is the last one in document order and not necessarily the
	   * largest. The list must be non-empty; start only calls this when it is.
	   */
	  public void startToUpgrade(List<Float> versionlist){		  
		  // The dot becomes ';' before the split because String.split takes a regex, where '.'
		  // matches any character. Example: 3.2f gives "3.2", then "3;2", then "3", so the file is
		  // update_3.x.xml.
		  String updateConf = "update_"+versionlist.get(versionlist.size()-1).toString().replace(".", ";").split(";")[0]+".x.xml";
		  File confFile = new File(CACHE_DIR+"/"+updateConf);

		  	JSONObject upgradeConf;
			try {
				// Passes the Float's string, for example "3.2". sameVersion compares it
				// numerically, so "3.20" in the config also matches.
				upgradeConf = praseConf(confFile,versionlist.get(versionlist.size()-1).toString());					
				Log.d(LOG_TAG,upgradeConf.toString());
				// getString throws when praseConf found no matching Version. The catch below only
				// logs that, and the cache is left as it is.
				File UpgradePackage = new File(CACHE_DIR+"/"+upgradeConf.getString("id"));
				if(UpgradePackage.exists()){		
					// Tell recovery which package to install
					RECOVERY_DIR.mkdirs();
					// Removes any earlier command so the file holds just the one --update_package
					// line.
					COMMAND_FILE.delete();
					FileWriter command = new FileWriter(COMMAND_FILE);
					command.write("--update_package="+CACHE_DIR+"/"+upgradeConf.getString("id"));
					command.write("\n");
					command.close();
					// What the activity does on receiving code 72 is decided by its handler;
					// nothing is installed here.
					Message msg = new Message();
					msg.what = 72;
					m_activity.getMainHandle().sendMessage(msg);
				}
				else{
					cleanAll();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Upgrade failed", e);
				
			}		  
	  }
	  
	  /**
	   * Deletes each entry of CACHE_DIR by name. File.delete returns false without an exception
	   * for a non-empty subdirectory, so such folders stay.
	   */
	  public void cleanAll(){
		  File folder = new File(CACHE_DIR);
		  File[] listOfFiles = folder.listFiles();
		  for(int i=0;i<listOfFiles.length;i++){
			  String fpath = CACHE_DIR+"/"+listOfFiles[i].getName();
			  File f = new File(fpath);
			  f.delete();
		  }
	  }
	  
	/**
	 * Example: "3.2" and "3.20" are equal as floats. If either string does not parse, the strings
	 * must match exactly.
	 */
	private static boolean sameVersion(String a, String b) {
		try {
			return Float.parseFloat(a) == Float.parseFloat(b);
		} catch (NumberFormatException e) {
			return a.equals(b);
		}
	}

	/**
	 * For each Version under the first Versions element whose UpdateNo matches, it reads id and
	 * modelName from the first Firmware child when DataType is BSP, or from the first Patch child
	 * when DataType is Patch. A later match overwrites an earlier one. Any other DataType, no
	 * match, or an exception leaves the object with whatever was put before.
	 */
	public JSONObject praseConf(File confFile,String version) {
			String id =null;
			String modelName =null;
			JSONObject upInfo = new JSONObject();
		   FileInputStream in = null;
			try {
				in = new FileInputStream(confFile);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = factory.newDocumentBuilder();
				Document document = db.parse(in);
				Element root =(Element) document.getElementsByTagName("Versions").item(0);
				NodeList versionList = root.getElementsByTagName("Version");
				for(int i=0;i<versionList.getLength();i++){
					Node version_this = versionList.item(i);
					Node updateno = version_this.getAttributes().getNamedItem("UpdateNo");
					String update = updateno.getNodeValue();
					if(sameVersion(version, update)){
						Node ptypeObj =versionList.item(i).getAttributes().getNamedItem("DataType");
						String ptype_get=  ptypeObj.getNodeValue();	
						if(ptype_get.equals("BSP")){
					          Element firmwareRoot = (Element) versionList.item(i);
					          NodeList firmware=firmwareRoot.getElementsByTagName("Firmware");
					          Node id_tmp = firmware.item(0).getAttributes().getNamedItem("id");
					          id = id_tmp.getNodeValue();
					          Node modelName_tmp = firmware.item(0).getAttributes().getNamedItem("modelName");
					          modelName = modelName_tmp.getNodeValue();			
					          upInfo.put("id", id);
					          upInfo.put("modelName", modelName);							    					    		
					     }
					     else if(ptype_get.equals("Patch")){
					          Element firmwareRoot = (Element) versionList.item(i);
					          NodeList firmware=firmwareRoot.getElementsByTagName("Patch");
					          Node id_tmp = firmware.item(0).getAttributes().getNamedItem("id");
					          id = id_tmp.getNodeValue();
					          Node modelName_tmp = firmware.item(0).getAttributes().getNamedItem("modelName");
					          modelName = modelName_tmp.getNodeValue();	
					          upInfo.put("id", id);
					          upInfo.put("modelName", modelName);							  
					     }
					}
					
				}		
				    
				    
			} catch (Exception e) {
				Log.e(LOG_TAG, "Version config error", e);
			} finally {
				if (in != null) {
					try { in.close(); } catch (Exception ignored) {}
				}
			}
				
						
	       
	    	return upInfo;
	}  


}
