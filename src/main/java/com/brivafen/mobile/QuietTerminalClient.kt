/*
 * Implements the terminal session callbacks by doing nothing, so text, title, clipboard, bell,
 * colour and cursor events from a session are ignored and every log call is dropped.
 */
package com.brivafen.mobile

import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

class QuietTerminalClient : TerminalSessionClient {
  override fun onTextChanged(session: TerminalSession) = Unit
  override fun onTitleChanged(session: TerminalSession) = Unit
  override fun onSessionFinished(session: TerminalSession) = Unit
  override fun onCopyTextToClipboard(session: TerminalSession, text: String?) = Unit
  override fun onPasteTextFromClipboard(session: TerminalSession?) = Unit
  override fun onBell(session: TerminalSession) = Unit
  override fun onColorsChanged(session: TerminalSession) = Unit
  override fun onTerminalCursorStateChange(state: Boolean) = Unit
  /**
   * Always reports cursor style 0.
   */
  override fun getTerminalCursorStyle() = 0
  override fun logError(tag: String?, message: String?) = Unit
  override fun logWarn(tag: String?, message: String?) = Unit
  override fun logInfo(tag: String?, message: String?) = Unit
  override fun logDebug(tag: String?, message: String?) = Unit
  override fun logVerbose(tag: String?, message: String?) = Unit
  override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) = Unit
  override fun logStackTrace(tag: String?, e: Exception?) = Unit
}
