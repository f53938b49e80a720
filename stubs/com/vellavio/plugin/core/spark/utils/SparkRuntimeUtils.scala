// Stand-in for the platform's plug-in SDK: Spark helpers.
package com.vellavio.plugin.core.spark.utils

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.TabularSchema
import com.vellavio.plugin.core.utils.HdfsParameterUtils._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{DataType, StructField, StructType}

class SparkRuntimeUtils {
  def convertTabularSchemaToSparkSQLSchema(schema: TabularSchema): StructType =
    StructType(schema.getDefinedColumns.map(c => StructField(c.columnName, DataType.fromDDL(c.columnType.name))))
}

object BadDataReportingUtils {
  // Removes every row that holds a null or NaN, and reports it as the null data parameter asks.
  def filterNullDataAndReport(dataFrame: DataFrame, params: OperatorParameters,
                              sparkUtils: SparkRuntimeUtils): (DataFrame, String) = {
    val filtered = dataFrame.na.drop()
    if (params.getStringValue(NULL_DATA_REPORT_KEY) == DO_NOT_COUNT_NULL_ROWS) {
      (filtered, "Rows with null data were removed.")
    } else {
      (filtered, (dataFrame.count() - filtered.count()) + " rows with null data were removed.")
    }
  }
}
