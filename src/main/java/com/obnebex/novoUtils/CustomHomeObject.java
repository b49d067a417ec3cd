/*
 * Plain holder for one home-screen setting; the parser fills type and the field for that type.
 */
package com.obnebex.novoUtils;

public class CustomHomeObject {
	public String type;
	public String image_file_name;
	public String url;
	public String html_zip_file_name;
}//end class CustomHomeObject
