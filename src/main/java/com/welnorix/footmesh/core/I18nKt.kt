@file:JvmName("I18nKt")

package com.welnorix.footmesh.core

/** 便捷包装：等同 I18n.t(zh) */
fun L(zh: String): String = I18n.t(zh)
