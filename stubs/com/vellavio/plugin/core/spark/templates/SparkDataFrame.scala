// Stand-in for the platform's plug-in SDK: Spark operator templates, run here on Spark in local mode.
package com.vellavio.plugin.core.spark.templates

import com.vellavio.plugin.core.{OperatorListener, OperatorParameters, OperatorSchemaManager}
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, HdfsTabularDataset, TabularSchema}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.reflect.ClassTag

abstract class SparkDataFrameGUINode[J <: SparkDataFrameJob] {
  def onPlacement(operatorDialog: OperatorDialog,
                  operatorDataSourceManager: OperatorDataSourceManager,
                  operatorSchemaManager: OperatorSchemaManager): Unit

  def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef]

  def onOutputVisualization(params: OperatorParameters, output: HdfsTabularDataset,
                            visualFactory: VisualModelFactory): VisualModel
}

abstract class SparkDataFrameJob {
  def transformWithAddendum(params: OperatorParameters, dataFrame: DataFrame, sparkUtils: SparkRuntimeUtils,
                            listener: OperatorListener): (DataFrame, Map[String, AnyRef])
}

class SparkDataFrameRuntime[J <: SparkDataFrameJob](implicit jobClass: ClassTag[J]) {
  // Reads the input CSV (with a header, typed by its schema), runs a new job J on it and writes its
  // result at the output path in the chosen storage format, replacing an earlier output.
  def onExecution(spark: SparkSession, input: HdfsTabularDataset, params: OperatorParameters,
                  listener: OperatorListener): HdfsTabularDataset = {
    val sparkUtils = new SparkRuntimeUtils
    val dataFrame = spark.read.option("header", "true")
      .schema(sparkUtils.convertTabularSchemaToSparkSQLSchema(input.tabularSchema)).csv(input.path)
    val job = jobClass.runtimeClass.getDeclaredConstructor().newInstance().asInstanceOf[J]
    val (output, addendum) = job.transformWithAddendum(params, dataFrame, sparkUtils, listener)
    val outputPath = HdfsParameterUtils.getOutputPath(params)
    output.write.mode("overwrite").option("header", "true")
      .format(params.getStringValue(HdfsParameterUtils.STORAGE_FORMAT_KEY).toLowerCase).save(outputPath)
    val schema = TabularSchema(output.schema.map(f => ColumnDef(f.name, ColumnType(f.dataType.simpleString))))
    HdfsTabularDataset(outputPath, schema, addendum)
  }
}
