/*
 * Maps any argument to null, whatever value is passed in.
 */
package com.welnorix.footmesh.ui

private object NewsContentTypeNull : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
