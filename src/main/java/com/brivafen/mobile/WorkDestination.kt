/*
 * Holds a validated host and session pair. parse returns null unless the host is a hex UUID and
 * the session is ses_ followed by 1 to 96 letters or digits.
 */
package com.brivafen.mobile

data class WorkDestination(val host: String, val session: String) {
    companion object {
        fun parse(host: String?, session: String?) =
            if (host != null && session != null &&
                Regex("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$").matches(host) &&
                Regex("^ses_[a-zA-Z0-9]{1,96}$").matches(session)) WorkDestination(host, session) else null
    }
}
