// Stand-in for the plug-in host app's SDK, which no registry serves: marks a plug-in class.
package com.lt.plugin;

public interface IPlugin {
}
