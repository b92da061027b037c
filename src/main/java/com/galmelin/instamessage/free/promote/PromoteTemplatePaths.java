/*
 * Holds the templates folder path, the files directory with "templates" appended, computed once
 * when the class loads.
 */
package com.galmelin.instamessage.free.promote;

import com.eltevia.util.CacheManager;

public class PromoteTemplatePaths
{
    public static final String templatesDir;
    
    static {
        templatesDir = new StringBuilder(String.valueOf(CacheManager.getFilesDirPath())).append("templates").toString();
    }
}
