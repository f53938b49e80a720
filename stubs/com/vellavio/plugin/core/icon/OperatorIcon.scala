// Stand-in for the platform's plug-in SDK: operator icons.
package com.vellavio.plugin.core.icon

sealed trait IconShape

case object Pentagon extends IconShape

case class OperatorIcon(name: String, shape: IconShape)
