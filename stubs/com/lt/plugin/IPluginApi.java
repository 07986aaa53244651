// Stand-in for the plug-in host app's SDK, which no registry serves: marks a plug-in whose public methods the host calls.
package com.lt.plugin;

public interface IPluginApi {
}
