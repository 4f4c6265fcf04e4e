// Stand-in for the com.termux.terminal library (not served by any registry here): the callback
// interface, with just the methods the app's client overrides.
package com.termux.terminal;

public interface TerminalSessionClient {
    void onTextChanged(TerminalSession session);
    void onTitleChanged(TerminalSession session);
    void onSessionFinished(TerminalSession session);
    void onCopyTextToClipboard(TerminalSession session, String text);
    void onPasteTextFromClipboard(TerminalSession session);
    void onBell(TerminalSession session);
    void onColorsChanged(TerminalSession session);
    void onTerminalCursorStateChange(boolean state);
    int getTerminalCursorStyle();
    void logError(String tag, String message);
    void logWarn(String tag, String message);
    void logInfo(String tag, String message);
    void logDebug(String tag, String message);
    void logVerbose(String tag, String message);
    void logStackTraceWithMessage(String tag, String message, Exception e);
    void logStackTrace(String tag, Exception e);
}
