// Stand-in for the ANT Radio Service API (com.dsi.ant), under the obfuscated names the app's dead
// ANT classes (app.ant.AntManager, AntChannelProvider) use; nothing in the app constructs those, so
// this only lets them compile: no radio, every call is a no-op or reports nothing.
package com.dsi.ant.message;

/** Extended channel assignment (none set). */
public class d {
}
