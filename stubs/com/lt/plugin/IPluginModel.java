// Stand-in for the plug-in host app's SDK, which no registry serves: marks a model parsed from a call's JSON params.
package com.lt.plugin;

public interface IPluginModel {
}
