/*
 * Holds a model entry whose id joins provider and model with a slash.
 */
package com.brivafen.mobile

data class Model(val provider: String, val model: String, val name: String, val variants: List<String>) {
  val id: String get() = "$provider/$model"
}
