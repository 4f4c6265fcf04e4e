// Stand-in for the com.termux.terminal library (not served by any registry here): only the type
// the client callbacks name.
package com.termux.terminal;

public class TerminalSession {
}
