package com.welnorix.footmesh.core

/** An authentication failure carrying its error [code] as the message. */
class AuthError(val code: String) : Exception(code)
