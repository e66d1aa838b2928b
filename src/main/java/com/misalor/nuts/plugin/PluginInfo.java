package com.misalor.nuts.plugin;

import com.misalor.nuts.dashboard.web.utils.ConverterTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginInfo {

    public static final String INFO_FILE_NAME = "_info.json";
    public static final String FORMAT = "^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$";
    public static final String APK_FORMAT = "^[\\S]+(.apk)$";
    public static final String FORMAT_TEMP = "^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)(.temp)$";
    public static final String TEMP_SUBFIX_NAME = ".temp";

    private String pluginName;
    private PluginVersion pluginVersion;
    private String pluginPath;

    /**
     * The filename is matched against "<pluginName>_<major>_<minor>.apk"; for "foo_3_12.apk" with
     * name "foo" the version becomes 3.12. A name that does not match leaves the version at its
     * default.
     */
    public PluginInfo(String pluginName, String filename) {
        this.pluginName = pluginName;
        // pluginName is inserted into the regex unescaped, so any regex metacharacters in it take
        // part in the match.
        String format = String.format(FORMAT, pluginName);
        Pattern re = Pattern.compile(format);
        Matcher m = re.matcher(filename);
        pluginVersion = new PluginVersion();
        if (m.find()) {
            // The groups allow zero digits, so "foo__1.apk" still matches and parseInt("") throws
            // NumberFormatException.
            pluginVersion.setMajor(Integer.parseInt(m.group(2)));
            pluginVersion.setMinor(Integer.parseInt(m.group(3)));
        }

    }

    public String getPluginName() {
        return pluginName;
    }

    public PluginVersion getPluginVersion() {
        return pluginVersion;
    }

    public String getPluginVersionString() {
        return getPluginVersion().toString();
    }

    public boolean isVersionGreaterThan(PluginInfo pluginInfo) {
        return getPluginVersion().isGreaterThan(pluginInfo.getPluginVersion());
    }

    public String getPluginFileName() {
        // The file name is rebuilt from the parsed version, so it can differ from the filename
        // passed to the constructor.
        return String.format("%s_%s.apk", pluginName, pluginVersion.toStringFileFormat());
    }

    public String getPluginInfoFileName() {
        return pluginName + "_info.json";
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    /**
     * pluginPath is null until setPluginPath is called, which would make these paths start with
     * "null/".
     */
    public String getPluginInfoFullPath() {
        return getPluginPath() + "/" + getPluginInfoFileName();
    }

    public String getPluginFullPath() {
        return getPluginPath() + "/" + getPluginFileName();
    }

    /**
     * Returns an empty string, not null, when the plugin name has no type code mapping.
     */
    public String getModuleName() {
        if (PluginConstants.PLUGIN_TYPE_CODE_NAME.containsKey(pluginName)) {
            return ConverterTable.getProductTypeCodeName(PluginConstants.PLUGIN_TYPE_CODE_NAME.get(pluginName));
        }
        return "";
    }

    public static String getModuleName(String pluginName) {
        if (PluginConstants.PLUGIN_TYPE_CODE_NAME.containsKey(pluginName)) {
            return ConverterTable.getProductTypeCodeName(PluginConstants.PLUGIN_TYPE_CODE_NAME.get(pluginName));
        }
        return "";
    }
}
