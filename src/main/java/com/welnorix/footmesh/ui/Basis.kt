/*
 * Holds a label and an optional metric, compared by value.
 */
package com.welnorix.footmesh.ui

data class Basis(val label: String, val metric: String?)
