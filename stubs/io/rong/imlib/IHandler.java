// Stand-in for the IM client library: io.rong.imlib.IHandler (type only; handed to modules in
// onServiceConnected, where this stand-in passes null).
package io.rong.imlib;

public interface IHandler {
}
