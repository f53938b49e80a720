// Stand-in for the platform's plug-in SDK: operator signature, metadata and parameters.
package com.vellavio.plugin.core

import com.vellavio.plugin.core.icon.OperatorIcon

abstract class OperatorSignature[G, R] {
  def getMetadata: OperatorMetadata
}

case class OperatorMetadata(name: String,
                            category: String,
                            author: Option[String],
                            version: Int,
                            helpURL: Option[String],
                            icon: Option[OperatorIcon],
                            toolTipText: Option[String])

// The values the dialog collected, by parameter id.
class OperatorParameters(values: Map[String, Any]) {
  def getStringValue(id: String): String = values(id).toString

  def getIntValue(id: String): Int = values(id).asInstanceOf[Int]

  // (indices into the input schema, names)
  def getTabularDatasetSelectedColumns(id: String): (Seq[Int], Seq[String]) =
    values(id).asInstanceOf[(Seq[Int], Seq[String])]
}

class OperatorSchemaManager

class OperatorListener
