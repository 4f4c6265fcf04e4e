/*
 * Names five pages as enum constants, in a fixed declaration order.
 */
package com.brivafen.mobile

enum class Page { Computers, Tasks, Conversation, Files, Terminal }
