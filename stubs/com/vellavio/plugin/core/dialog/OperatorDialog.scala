// Stand-in for the platform's plug-in SDK: the operator's dialog, recording its parameters.
package com.vellavio.plugin.core.dialog

import com.vellavio.plugin.core.OperatorParameters

object ColumnFilter extends Enumeration {
  val NumericOnly = Value
}

class OperatorDialog {
  // Parameter id -> current value (the default until the user sets one), in placement order.
  val values = scala.collection.mutable.LinkedHashMap[String, Any]()
  private val checks = scala.collection.mutable.Map[String, Any => Boolean]()

  def addParameter(id: String, default: Any, valid: Any => Boolean = _ => true): Unit = {
    values(id) = default
    checks(id) = valid
  }

  def addTabularDatasetColumnCheckboxes(id: String, label: String, filter: ColumnFilter.Value,
                                        selectionGroupId: String, required: Boolean): Unit =
    addParameter(id, (Seq.empty[Int], Seq.empty[String]))

  def addIntegerBox(id: String, label: String, min: Int, max: Int, default: Int): Unit =
    addParameter(id, default, {
      case v: Int => min <= v && v <= max
      case _ => false
    })

  def setValue(id: String, value: Any): Unit = {
    require(checks.contains(id), "Unknown parameter " + id)
    require(checks(id)(value), value + " is not a valid value for " + id)
    values(id) = value
  }

  def toParameters: OperatorParameters = new OperatorParameters(values.toMap)
}
