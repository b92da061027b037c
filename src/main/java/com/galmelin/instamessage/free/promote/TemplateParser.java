/*
 * Builds a PromoteTemplate from a template XML stream with a pull parser. The open tags are
 * tracked as a slash-joined path, and that path decides which object receives each text node. Each
 * image or text tag adds a new element whose info receives the properties that follow it.
 */
package com.galmelin.instamessage.free.promote;

import android.annotation.SuppressLint;
import android.util.Xml;

import com.tormerio.util.Logger;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class TemplateParser {
	private PromoteTemplate template;
	private ElementInfo currentBinder;
	/**
	 * E.g. template, then element, then x gives "/template/element/x"; each end tag drops the last
	 * segment.
	 */
	private String currentPath;
	
	public TemplateParser(){
		reset();
	}
	
	private void reset(){
		template = new PromoteTemplate();
		currentBinder = null;
		currentPath = "";
	}
	
	/**
	 * Resets state on each call, so one instance can be reused. Any exception returns null; a null
	 * stream returns an empty template.
	 */
	@SuppressLint("ParserError") 
	public PromoteTemplate parse(InputStream templateStream){
		reset();
		try {
			if (templateStream != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(templateStream, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();
					switch (event) {
					case XmlPullParser.START_TAG:
						if (name == null)
							currentPath = "";
						else
							currentPath += "/" + name;
						if (name.equals("image")) {
							PhotoElement pe = new PhotoElement();
							// The z index equals the number of elements before this one, so
							// document order gives stacking order 0, 1, 2, and so on.
							pe.setZIndex(template.getElements().size());
							currentBinder = pe.getInfo();
							// Takes the template name read so far, so a name tag that appears
							// after the element is not applied to it.
							pe.setName(template.getName());
							template.getElements().add(pe);
						}
						else if (name.equals("text")) {
							TextElement te = new TextElement();
							te.zIndex = template.getElements().size();
							currentBinder = te.getInfo();
							te.setName(template.getName());
							template.getElements().add(te);
						}
						break;
					case XmlPullParser.END_TAG:
						currentPath = currentPath.substring(0,currentPath.lastIndexOf("/"));
						break;
					case XmlPullParser.TEXT:
						if(currentPath.equals("/template/name"))
							template.setName(parser.getText());
						else if (currentPath.equals("/template/level")) {
							// A non-numeric level text falls back to NORMAL.
							try {
								template.setStatus(PromoteMode.fromValue(Integer.parseInt(parser.getText())));
							} catch (Exception e) {
								template.setStatus(PromoteMode.NORMAL);
							}
						}
						else if (currentPath.contains("/template/size/") || currentPath.contains("/template/backgroundColor/")){
							template.parseProperty(parser.getText(),currentPath);
						}
						else if (currentPath.contains("/template/element/")){
							currentBinder.parseProperty(parser.getText(),currentPath);
						}
						break;
					}
					event = parser.next();
				}
			}
			
			Logger.log("ihslog", template.toString());
			return template;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
