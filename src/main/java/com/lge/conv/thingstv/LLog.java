package com.lge.conv.thingstv;

import com.lge.common.CLog;

/**
 * The TV plug-in's logger name: the app's logger CLog under the name this package uses.
 */
public class LLog extends CLog {
}
