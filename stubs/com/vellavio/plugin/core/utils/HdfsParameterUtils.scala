// Stand-in for the platform's plug-in SDK: standard parameters, HTML and addendum helpers.
package com.vellavio.plugin.core.utils

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.dialog.OperatorDialog

object HdfsStorageFormatType extends Enumeration {
  val CSV = Value
}

object HdfsParameterUtils {
  val NULL_DATA_REPORT_KEY = "nullDataReport"
  val COUNT_NULL_ROWS = "count"
  val DO_NOT_COUNT_NULL_ROWS = "doNotCount"
  val OUTPUT_DIRECTORY_KEY = "outputDirectory"
  val OUTPUT_NAME_KEY = "outputName"
  val STORAGE_FORMAT_KEY = "storageFormat"

  def addNullDataReportParameter(dialog: OperatorDialog): Unit =
    dialog.addParameter(NULL_DATA_REPORT_KEY, COUNT_NULL_ROWS, Seq(COUNT_NULL_ROWS, DO_NOT_COUNT_NULL_ROWS).contains)

  def addStandardHdfsOutputParameters(dialog: OperatorDialog): Unit = {
    dialog.addParameter(OUTPUT_DIRECTORY_KEY, "output")
    dialog.addParameter(OUTPUT_NAME_KEY, "MonteCarlo")
  }

  def addHdfsStorageFormatParameter(dialog: OperatorDialog, default: HdfsStorageFormatType.Value): Unit =
    dialog.addParameter(STORAGE_FORMAT_KEY, default.toString,
      HdfsStorageFormatType.values.toSeq.map(_.toString).contains)

  def getOutputPath(params: OperatorParameters): String =
    params.getStringValue(OUTPUT_DIRECTORY_KEY) + "/" + params.getStringValue(OUTPUT_NAME_KEY)
}

object SparkParameterUtils {
  // Cluster sizing is the platform's: the options are only recorded.
  def addStandardSparkOptionsWithStorageLevel(dialog: OperatorDialog, numExecutors: Int, executorMemoryMB: Int,
                                              driverMemoryMB: Int, executorCores: Int, storageLevel: String): Unit =
    Seq("sparkNumExecutors" -> numExecutors, "sparkExecutorMemoryMB" -> executorMemoryMB,
      "sparkDriverMemoryMB" -> driverMemoryMB, "sparkExecutorCores" -> executorCores,
      "storageLevel" -> storageLevel).foreach { case (id, default) => dialog.addParameter(id, default) }
}

object HtmlTabulator {
  def format(rows: Seq[Seq[Any]]): String =
    rows.map(_.mkString("<tr><td>", "</td><td>", "</td></tr>")).mkString("<table>", "", "</table>")
}

object AddendumWriter {
  def reportOutputLocation(path: String, prefix: String): String = prefix + path

  def createStandardAddendum(message: String): Map[String, AnyRef] = Map("message" -> message)
}
