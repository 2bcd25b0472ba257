/*
 * An Exception subclass that carries only a message string.
 */
package com.welnorix.footmesh.core

class ReadError(message: String) : Exception(message)
