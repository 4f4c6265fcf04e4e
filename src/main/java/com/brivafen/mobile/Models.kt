/*
 * Shared helpers for reading and building org.json values, ordering tasks, projects and variants,
 * handling folder paths, and making pairing codes and nonces.
 */
package com.brivafen.mobile

import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing or non-object value gives an empty object, so chained lookups never return null.
 */
fun JSONObject.obj(key: String) = optJSONObject(key) ?: JSONObject()
@JvmName("objOf") fun obj(value: JSONObject, key: String) = value.obj(key)
fun JSONObject.items(key: String) = optJSONArray(key)?.objects().orEmpty()
/**
 * Entries that are not objects are skipped.
 */
fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }

fun json(vararg fields: Pair<String, Any?>) = JSONObject().apply {
  // Nulls become JSONObject.NULL so the key is kept rather than removed.
  fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}

fun array(values: Iterable<Any?>) = JSONArray(values.toList())

/**
 * Active tasks come first, then the most recently updated within each group.
 */
fun orderedWork(tasks: List<WorkTask>, active: Set<String>) = tasks.sortedWith(
  compareByDescending<WorkTask> { it.id in active }.thenByDescending { it.updated }
)

/**
 * The sort is stable, so projects with an active task move to the front and the rest keep their
 * given order.
 */
fun orderedProjects(projects: List<String>, tasks: List<WorkTask>, active: Set<String>) = projects.sortedByDescending { project ->
  tasks.any { it.directory == project && it.id in active }
}

fun orderedVariants(values: List<String>): List<String> = values.sortedWith { left: String, right: String ->
  // Known variants keep their listed rank; unknown ones go last, then alphabetical.
  val order = listOf("none", "minimal", "low", "medium", "high", "xhigh", "ultra", "max")
  // With ["ultra", "custom", "low"], the ranks are 6, 8 and 2, giving low, ultra, custom.
  val leftRank = order.indexOf(left).let { if (it < 0) order.size else it }
  val rightRank = order.indexOf(right).let { if (it < 0) order.size else it }
  leftRank.compareTo(rightRank).takeIf { it != 0 } ?: left.compareTo(right)
}

fun modeName(value: String) = when (value) {
  "" -> "Default"
  "ultra" -> "Ultra"
  "xhigh" -> "X High"
  else -> value.replaceFirstChar { it.uppercase() }
}

/**
 * "C:\work\app\" gives "app". A path that trims to nothing, such as "/", comes back unchanged.
 */
fun folderName(value: String): String {
  val cleanPath = value.trimEnd('/', '\\')
  return cleanPath.substringAfterLast('/').substringAfterLast('\\')
    .ifEmpty { null } ?: value
}

fun joinFolder(directory: String, child: String) =
  directory.trimEnd('/', '\\') + (if (directory.contains('\\')) "\\" else "/") + child.trim('/', '\\')

fun parentFolder(value: String): String {
  // Drive roots such as "C:" or "C:\" have no parent and are returned unchanged.
  if (value.matches(Regex("^[A-Za-z]:\\\\?$"))) return value
  val separator = if (value.contains('\\')) '\\' else '/'
  val parent = value.trimEnd(separator).substringBeforeLast(separator, "")
  return when {
    // "/home" gives "/" and "C:\work" gives "C:\", but a bare backslash name with no separator
    // comes back unchanged.
    parent.isEmpty() && separator == '/' -> "/"
    parent.isEmpty() -> value
    parent.matches(Regex("^[A-Za-z]:$")) -> "$parent\\"
    else -> parent
  }
}

fun pairingCode(value: String): String? {
  val query = runCatching { URI(value).rawQuery }.getOrNull()
  // A "code=" query parameter wins; otherwise the whole input is treated as the code.
  val explicit = query?.split('&')?.firstOrNull { it.startsWith("code=") }?.substringAfter('=')
  val decoded = explicit?.let { URLDecoder.decode(it, "UTF-8") } ?: value

  // "abcd-1234" normalizes to "ABCD1234"; anything not exactly eight letters or digits gives null.
  val normalized = decoded.uppercase().filterNot { it.isWhitespace() || it == '-' }
  return normalized.takeIf { it.matches(Regex("^[A-Z0-9]{8}$")) }
}

/**
 * Returns 32 random bytes as 64 lowercase hex characters.
 */
fun nonce(): String {
  val bytes = ByteArray(32)
  SecureRandom().nextBytes(bytes)
  return bytes.joinToString("") { "%02x".format(it) }
}
