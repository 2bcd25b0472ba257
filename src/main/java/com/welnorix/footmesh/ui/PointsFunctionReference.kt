/*
 * Wraps StrengthModel.Companion.points as a plain (J) -> Double function object, forwarding each
 * call unchanged.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

internal class PointsFunctionReference(private val receiver: StrengthModel.Companion) : (J) -> Double {
    override fun invoke(p1: J): Double = receiver.points(p1)
}
