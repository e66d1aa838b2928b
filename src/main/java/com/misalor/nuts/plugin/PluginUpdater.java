/*
 * Picks, installs and reloads plugin APKs whose file names look like
 * "<name>_<number>_<number>.apk", for example "foo_3_12.apk". There are three sources: the app
 * assets, a download folder at files/www/plugins_temp, and the installed folder at files/plugins.
 * update() compares the newest file from each source and checks a downloaded candidate against the
 * first line of its info file. It then copies the winner into the installed folder through a
 * ".temp" name and a rename. A single shared instance also passes PluginManager's "plugin loaded"
 * events on to registered listeners, in the order they were registered.
 */
package com.misalor.nuts.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.didi.virtualapk.PluginManager;
import com.didi.virtualapk.internal.LoadedPlugin;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.plugin.validator.LibVersionValidator;
import com.misalor.nuts.utils.FileUtils;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class PluginUpdater {
    private static final String TAG = PluginUpdater.class.getSimpleName();

    /**
     * Registered with PluginManager once, in getInstance(). It passes each loaded plugin to every
     * listener in mListenerCallbacks and skips null entries.
     */
    PluginManager.Callback mPluginCallback = new PluginManager.Callback() {
        @Override
        public void onAddedLoadedPlugin(LoadedPlugin plugin) {
            Log.d(TAG, "onAddedLoadedPlugin");
            for (int i = 0; i < mListenerCallbacks.size(); ++i) {
                LoadedPluginListenerCallback listenerCallback = mListenerCallbacks.get(i);
                if (listenerCallback != null)
                    listenerCallback.onAddedLoadedPlugin(plugin);
            }
        }
    };

    private static PluginUpdater sInstance;

    private Context mContext;

    public ArrayList<LoadedPluginListenerCallback> mListenerCallbacks = new ArrayList<>();

    /**
     * Walks the list backwards so that removing an entry does not shift an entry that has not been
     * checked yet. Every entry that is the same reference as the argument is removed, not just the
     * first.
     */
    public void removeLoadedPluginListenerCallback(LoadedPluginListenerCallback pluginTypeCallback) {
        for (int i = mListenerCallbacks.size() - 1; i >= 0; i--) {
            if (mListenerCallbacks.get(i) == pluginTypeCallback) {
                mListenerCallbacks.remove(i);
            }
        }

        Log.d(TAG, "[remove] loaded plugin callback size : " + mListenerCallbacks.size());
    }

    /**
     * Duplicates are detected by reference; a repeat call is logged with an Exception so the
     * caller's stack trace shows up. The removeLoadedPluginListenerCallback(null) call that
     * follows drops any null entries, so registering null adds nothing in the end.
     */
    public void registerLoadedPluginListenerCallback(LoadedPluginListenerCallback pluginTypeCallback) {
        for (int i = 0; i < mListenerCallbacks.size(); ++i) {
            if (mListenerCallbacks.get(i) == pluginTypeCallback) {
                Log.e(TAG, "Object tried to add another callback", new Exception("Called by"));
                return;
            }
        }

        mListenerCallbacks.add(pluginTypeCallback);
        removeLoadedPluginListenerCallback(null);

        Log.d(TAG, "[register] loaded plugin callback size : " + mListenerCallbacks.size());
    }

    /**
     * Only the first caller's Context is kept; later calls return the same instance and ignore
     * their argument. The PluginManager callback is hooked up here, so an object built with the
     * public constructor does not forward load events.
     */
    public static synchronized PluginUpdater getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginUpdater(context);
            sInstance.registerPluginCallback();
        }

        return sInstance;
    }

    public PluginUpdater(Context context) {
        mContext = context;
    }

    private void registerPluginCallback() {
        PluginManager.getInstance(mContext).addCallback(mPluginCallback);
    }

    /**
     * 1. 버전비교 : asset, temp, installed 셋 중에 가장 높은 plugin 을 선택한다.
     * 2. 선택된 plugin 이 temp 인 경우 : file size, lib version 유효성 체크
     * 3. 선택된 plugin을 installed 로 이름 바꿔 저장한다.
     * 4. 하나 이상의 installed plugin 이 변경된 경우 cache(oat, dex) 삭제한다.
     *
     * @param context
     * @param pluginNames
     * @return 업데이트 후 각 plugin 최상위 버전
     */
    public List<PluginInfo> update(Context context, String[] pluginNames) {
        // Receives exactly one entry per name in pluginNames, in the same order. Each entry is the
        // version that is in effect after this call.
        List<PluginInfo> installedPluginInfoList = new ArrayList<>();
        boolean shouldClearCaches = false;

        // If listing the assets fails, the array stays empty, so the assets offer no candidate.
        String[] assetList = new String[0];
        AssetManager pluginAssetManager = context.getAssets();
        try {
            assetList = pluginAssetManager.list("");
        } catch (IOException e) {
            Timber.d(e);
        }

        String tempPath = context.getFilesDir() + "/www/plugins_temp";
        String[] tempList = FileUtils.getFiles(tempPath);

        String installedPath = context.getFilesDir() + "/plugins";
        String[] installedList = FileUtils.getFiles(installedPath);

        for (String pluginName : pluginNames) {
            // Capture groups for "foo": group 1 is the name, groups 2 and 3 are the two numbers,
            // and group 4 is the extension.
            Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", pluginName));

            PluginInfo bestAssetLatestPlugin = findLatestPluginInfo(pluginPattern, pluginName, assetList);
            PluginInfo bestTempLatestPlugin = findLatestPluginInfo(pluginPattern, pluginName, tempList);
            PluginInfo installedLatestPlugin = findLatestPluginInfo(pluginPattern, pluginName, installedList);

            // Only the temp and installed results get a directory. Assets are opened by file name
            // through AssetManager, so they need no path.
            bestTempLatestPlugin.setPluginPath(tempPath);
            installedLatestPlugin.setPluginPath(installedPath);

            List<PluginInfo> bestPlugins = new ArrayList<>();
            bestPlugins.add(bestAssetLatestPlugin);
            bestPlugins.add(bestTempLatestPlugin);
            bestPlugins.add(installedLatestPlugin);

            // Starts from the asset entry. Each candidate replaces the choice only when
            // isVersionGreaterThan returns true against the current choice. Each
            // findLatestPluginInfo call builds a new object, so the identity checks below tell
            // which source won.
            PluginInfo pluginInfo = bestAssetLatestPlugin;
            for (PluginInfo candidate : bestPlugins) {
                if (candidate.isVersionGreaterThan(pluginInfo))
                    pluginInfo = candidate;
            }

            // 현재 installed 된 plugin 이 가장 최신버전인 경우
            if (pluginInfo == installedLatestPlugin) {
                installedPluginInfoList.add(pluginInfo);
                continue;
            }

            // temp 버전의 유효성 체크(size, lib_version)
            if (pluginInfo == bestTempLatestPlugin) {
                String path = bestTempLatestPlugin.getPluginFullPath();
                String pluginInfoPath = bestTempLatestPlugin.getPluginInfoFullPath();

                // file size 체크
                if (!isFileSizeMatch(path, pluginInfoPath)) {
                    Timber.d("different file size");
                    // temp 를 무효 처리 : remote update 정보 update, temp 삭제
                    InjectorUtils.getModuleRepository(context).updateLocalVersion(installedLatestPlugin.getModuleName(), installedLatestPlugin.getPluginVersionString());

                    // 현재 설치된 모듈 버전 저장
                    SharedPreferences.Editor editor = InjectorUtils.getPrivateSharedPreference(mContext).edit();
                    editor.putString(pluginName, installedLatestPlugin.getPluginVersionString());
                    editor.commit();

                    // temp 삭제
                    FileUtils.fileDelete(path);
                    FileUtils.fileDelete(pluginInfoPath);

                    installedPluginInfoList.add(installedLatestPlugin);
                    continue;
                }

                // lib version 유효성 체크
                try {
                    // The whole first line of the info file is handed to LibVersionValidator. A
                    // missing file yields an empty string, and any exception lands in the catch
                    // below.
                    String projectLibVersion = readFileLine(pluginInfoPath);
                    if (!LibVersionValidator.isValidate(projectLibVersion))
                        throw new Exception("Library version check failure");

                } catch (Exception e) {
                    Timber.d(e);
                    // temp 를 무효 처리 : temp 삭제
                    FileUtils.fileDelete(path);
                    FileUtils.fileDelete(pluginInfoPath);

                    installedPluginInfoList.add(installedLatestPlugin);
                    continue;
                }
            }

            // asset/temp -> installed 로 변경
            installedPluginInfoList.add(pluginInfo);

            String newName = pluginInfo.getPluginFileName();
            String installedPluginName = newName;

            File targetDirectory = new File(installedPath);
            if (!targetDirectory.exists()) {
                targetDirectory.mkdirs();
            }

            File newFile = new File(installedPath + "/" + installedPluginName + ".temp");
            if (newFile.exists()) {
                newFile.delete();
            }

            if (pluginInfo == bestAssetLatestPlugin) {
                try (InputStream in = pluginAssetManager.open(newName); OutputStream out = new FileOutputStream(newFile)) {
                    FileUtils.copyFile(in, out);
                } catch (IOException e) {
                    Timber.e(e);
                    newFile.delete();
                    installedPluginInfoList.set(installedPluginInfoList.size() - 1, installedLatestPlugin);
                    continue;
                }
            } else if (pluginInfo == bestTempLatestPlugin) {
                try (InputStream in = new FileInputStream(tempPath + "/" + newName); OutputStream out = new FileOutputStream(newFile)) {
                    FileUtils.copyFile(in, out);
                } catch (IOException e) {
                    //  TODO: 에러 전파해야함
                    // 복사 실패 시 설치된 버전으로 update 정보 되돌림
                    InjectorUtils.getModuleRepository(context).updateLocalVersion(installedLatestPlugin.getModuleName(), installedLatestPlugin.getPluginVersionString());
                    Timber.e(e);
                    newFile.delete();
                    installedPluginInfoList.set(installedPluginInfoList.size() - 1, installedLatestPlugin);
                    continue;
                } finally {
                    /** temp 삭제 */
                    FileUtils.fileDelete(bestTempLatestPlugin.getPluginFullPath());
                    FileUtils.fileDelete(bestTempLatestPlugin.getPluginInfoFullPath());
                }
            }

            // 최종 파일 얻어와서 이름을 바꾸기
            try {
                newFile.renameTo(new File(installedPath + "/" + installedPluginName));
            } catch (Exception e) {
                Timber.d(e);
            }

            // Set only when a new file was put in place. Plugins that kept their installed version
            // do not trigger a cache wipe.
            shouldClearCaches = true;
        }

        // plugin 중 하나라도 변경된 것이 있으면 oat, dex 를 삭제함
        if (shouldClearCaches) {
            // Runs once after all plugins are processed, even if several were replaced.
            clearOptimizedCaches();
        }

        return installedPluginInfoList;
    }

    /**
     * True when any file in the temp folder has no whitespace and ends in "apk" after one
     * character. It does not check plugin names or versions.
     */
    public boolean needUpdate(Context context) {
        String tempPath = context.getFilesDir() + "/www/plugins_temp";
        String[] tempList = FileUtils.getFiles(tempPath);
        Pattern pluginPattern = Pattern.compile(String.format("^[\\S]+(.apk)$"));
        return hasMatchingFile(pluginPattern, tempList);
    }

    /**
     * Removes the optimized output under files/plugins/oat and the private "dex" directory. The
     * replaced APKs are then optimized again when they are next loaded.
     */
    private void clearOptimizedCaches() {
        File oatFolder = new File(mContext.getFilesDir() + "/plugins/oat");
        FileUtils.deleteDirectory(oatFolder);
        FileUtils.deleteDirectory(mContext.getDir("dex", Context.MODE_PRIVATE));
    }

    /**
     * target plugin 의 현재 버전을 제거하고 이전 버전을 설치함
     * 설치된 이전 버전이 없다면 asset 에 포함된 버전을 설치함
     * temp 의 plugin 삭제
     *
     * @param targetModuleName
     */
    public void restorePrevVersion(String targetModuleName) {
        // 현재 버전 삭제
        PluginInfo currentVersion = getInstalledLatestPluginInfo(targetModuleName);
        // This folder is remembered for the case where an asset copy has to be written back into
        // the installed folder.
        String pluginPath = currentVersion.getPluginPath();
        FileUtils.fileDelete(currentVersion.getPluginFullPath());

        // temp 의 plugin 들 삭제
        deleteTempPlugins(targetModuleName);

        // PluginManager 에 설치할 plugin 얻기
        File installFile = null;
        // getInstalledLatestPluginInfo() is called again after the delete, so it returns the next
        // highest remaining file. For example, with foo_1_2.apk and foo_1_3.apk installed, and
        // foo_1_3.apk being the highest, foo_1_2.apk is loaded.
        if (hasInstalledPlugin(targetModuleName)) {
            PluginInfo prevInfo = getInstalledLatestPluginInfo(targetModuleName);
            installFile = new File(prevInfo.getPluginFullPath());
        } else if (hasAssetPlugin(targetModuleName)) {
            PluginInfo assetPlugin = findAssetPluginInfo(targetModuleName);
            String newName = assetPlugin.getPluginFileName();

            // Same write-then-rename as in update(). installFile is set as soon as the copy
            // finishes, even if the rename does not happen.
            File newFile = new File(pluginPath + "/" + newName + ".temp");
            if (newFile.exists()) {
                newFile.delete();
            }

            try (InputStream in = mContext.getAssets().open(newName); OutputStream out = new FileOutputStream(newFile)) {
                FileUtils.copyFile(in, out);
                installFile = new File(pluginPath + "/" + newName);
                if (newFile.exists()) {
                    newFile.renameTo(installFile);
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        // plugin loading
        try {
            // installFile is still null when neither an installed nor an asset plugin exists. Any
            // exception from loadPlugin is only logged.
            PluginManager.getInstance(mContext).loadPlugin(installFile);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * temp 의 plugin 들 삭제
     *
     * @param targetModuleName
     */
    private void deleteTempPlugins(String targetModuleName) {
        // updater 사용할 regex
        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", targetModuleName));

        String tempPath = mContext.getFilesDir() + "/www/plugins_temp";
        String[] tempList = FileUtils.getFiles(tempPath);

        // 삭제
        for (String plugin : tempList) {
            Matcher matcher = pluginPattern.matcher(plugin);
            if (matcher.find()) {
                // Both the APK and its info file are removed for every matching version, not just
                // the newest one.
                PluginInfo pluginInfo = new PluginInfo(targetModuleName, plugin);
                pluginInfo.setPluginPath(tempPath);
                FileUtils.fileDelete(pluginInfo.getPluginFullPath());
                FileUtils.fileDelete(pluginInfo.getPluginInfoFullPath());
            }
        }
    }

    /**
     * Returns -1 on any failure, such as unreadable JSON or a missing "file_size" key.
     * isFileSizeMatch treats -1 as "no match".
     */
    private long readExpectedFileSize(String pluginInfoPath) {
        String jsonString = "";
        try {
            jsonString = readFileLine(pluginInfoPath);
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(jsonString, JsonObject.class);
            return json.get("file_size").getAsLong();
        } catch (Exception e) {
            Timber.d(e);
            return -1;
        }
    }

    /**
     * Reads and trims only the first line. Returns an empty string when the file does not exist,
     * instead of throwing.
     */
    private String readFileLine(String path) throws IOException {
        String data = "";
        File file = new File(path);
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                data = br.readLine().trim();
            }
        }
        return data;
    }

    /**
     * Example: "file_size" 1024 and an APK of 1024 bytes gives true. A missing APK or an
     * unreadable info file gives false.
     */
    private boolean isFileSizeMatch(String path, String pluginInfoPath) {
        long expectedFileSize = readExpectedFileSize(pluginInfoPath);
        File file = new File(path);
        long fileSize = file.exists() ? file.length() : -1;
        if (expectedFileSize == -1.0 || fileSize == -1) {
            return false;
        } else {
            return expectedFileSize == fileSize;
        }
    }

    /**
     * Starts from a PluginInfo with an empty file name and returns it unchanged when fileList is
     * null or nothing matches. Among the matches, it keeps the one for which isVersionGreaterThan
     * holds.
     */
    private PluginInfo findLatestPluginInfo(Pattern pluginPattern, String pluginName, String[] fileList) {
        PluginInfo bestPlugin = new PluginInfo(pluginName, "");

        if (fileList != null) {
            for (String filename : fileList) {
                Matcher matcher = pluginPattern.matcher(filename);
                if (matcher.find()) {
                    PluginInfo plugin = new PluginInfo(pluginName, filename);
                    if (plugin.isVersionGreaterThan(bestPlugin))
                        bestPlugin = plugin;
                }
            }
        }

        return bestPlugin;
    }

    /**
     * Stops at the first match; a null list means no match.
     */
    private boolean hasMatchingFile(Pattern pluginPattern, String[] fileList) {
        if (fileList != null) {
            for (String filename : fileList) {
                Matcher matcher = pluginPattern.matcher(filename);
                if (matcher.find()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * loading plugin 의 version 을 구한다.
     *
     * @param context
     * @param targetModuleName
     * @param pluginName
     */
    static public PluginVersion getCurrentPluginVersion(Context context, String targetModuleName, String pluginName) {
        LoadedPlugin plugin = PluginManager.getInstance(context).getLoadedPlugin(targetModuleName);
        String path = plugin.getLocation();
        int index = path.lastIndexOf("/");
        String fileName = path.substring(index + 1);
        return new PluginInfo(pluginName, fileName).getPluginVersion();
    }

    /**
     * temp의 version을 구한다.
     *
     * @param context
     * @param targetModuleName
     */
    static public PluginVersion getTempPluginVersion(Context context, String targetModuleName) {
        String[] tempList = FileUtils.getFiles(context.getFilesDir() + "/www/plugins_temp");

        // updater 사용할 regex
        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", targetModuleName));

        PluginInfo bestPlugin = new PluginInfo(targetModuleName, "");

        if (tempList != null) {
            for (String pluginName : tempList) {
                // match version pattern
                Matcher matcher = pluginPattern.matcher(pluginName);
                if (matcher.find()) {
                    // check if greater than
                    PluginInfo plugin = new PluginInfo(targetModuleName, pluginName);
                    if (plugin.isVersionGreaterThan(bestPlugin))
                        bestPlugin = plugin;
                }
            }
        }

        return bestPlugin.getPluginVersion();
    }

    /**
     * Searches only the root of the assets. A listing failure is logged and treated as an empty
     * list.
     */
    private PluginInfo findAssetPluginInfo(String targetModuleName) {
        String[] assetList = new String[0];
        AssetManager pluginAssetManager = mContext.getAssets();
        try {
            assetList = pluginAssetManager.list("");
        } catch (IOException e) {
            Timber.d(e);
        }

        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", targetModuleName));
        return findLatestPluginInfo(pluginPattern, targetModuleName, assetList);
    }

    /**
     * The path is set even when nothing matched, so getPluginFullPath() on the result points into
     * the installed folder.
     */
    public PluginInfo getInstalledLatestPluginInfo(String targetModuleName) {
        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", targetModuleName));
        String installedPath = mContext.getFilesDir() + "/plugins";
        PluginInfo bestPlugin = findLatestPluginInfo(pluginPattern, targetModuleName, FileUtils.getFiles(installedPath));
        bestPlugin.setPluginPath(installedPath);
        return bestPlugin;
    }

    /**
     * Uses matches() rather than find(). The pattern is anchored at both ends, so the result is
     * the same.
     */
    private boolean hasAssetPlugin(String targetModuleName) {
        String[] assetList = new String[0];
        AssetManager pluginAssetManager = mContext.getAssets();
        try {
            assetList = pluginAssetManager.list("");
        } catch (IOException e) {
            Timber.d(e);
        }
        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", targetModuleName));
        for (String pluginName : assetList) {
            if (pluginPattern.matcher(pluginName).matches()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasInstalledPlugin(String targetModuleName) {
        String installedPath = mContext.getFilesDir() + "/plugins";
        String[] installList = FileUtils.getFiles(installedPath);
        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", targetModuleName));
        for (String pluginName : installList) {
            if (pluginPattern.matcher(pluginName).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes leftover copies named like "foo_1_2.apk.temp" in the installed folder, for example
     * after update() failed to rename one.
     */
    public void deleteTempFile(PluginInfo info) {
        String installedPath = mContext.getFilesDir() + "/plugins";
        String[] installedList = FileUtils.getFiles(installedPath);
        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)(.temp)$", info.getPluginName()));

        for (String name : installedList) {
            Matcher matcher = pluginPattern.matcher(name);
            if (matcher.find()) {
                FileUtils.fileDelete(installedPath+"/"+name);
            }
        }
    }

    /**
     * Deletes every installed APK of the plugin whose file name differs from info's. After this
     * call only the chosen version stays in files/plugins.
     */
    public void deleteUnusedPlugin(PluginInfo info) {
        String installedPath = mContext.getFilesDir() + "/plugins";
        String[] installedList = FileUtils.getFiles(installedPath);
        Pattern pluginPattern = Pattern.compile(String.format("^(%s)\\_([0-9]*)\\_([0-9]*)(.apk)$", info.getPluginName()));

        for (String name : installedList) {
            Matcher matcher = pluginPattern.matcher(name);
            if (matcher.find() && !info.getPluginFileName().equals(name)) {
                FileUtils.fileDelete(installedPath+"/"+name);
            }
        }
    }
}
