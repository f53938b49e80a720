/*
 * Fits Gaussian, lognormal and Poisson distributions to numeric columns the user picks, then draws
 * a chosen number of synthetic values from each fit. The signature registers the operator. The GUI
 * node builds the dialog and declares the output schema. The job samples each chosen column,
 * estimates its parameters with Breeze, draws num_samples values and assembles them row by row
 * into a new DataFrame. Both the schema and the job's row layout come from getOutputColumns, in
 * the order Gaussian, lognormal, Poisson, so the two stay aligned. A summary of the fitted
 * parameters, the null-data report and the output location travel in the addendum, which the
 * visualization shows beside the data.
 */
package com.vellavio.finance.montecarlo

import breeze.numerics._
import breeze.stats.distributions.{Gaussian, Poisson}
import com.vellavio.finance.common.HelpLinks
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.icon.{OperatorIcon, Pentagon}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, AddendumWriter, HdfsStorageFormatType, HtmlTabulator}
import com.vellavio.plugin.core.utils.SparkParameterUtils._
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}
import org.apache.spark.sql._

class MonteCarloSignature extends OperatorSignature[MonteCarloGUINode, MonteCarloRuntime] {
  override def getMetadata: OperatorMetadata = {
    new OperatorMetadata(
      "Monte Carlo Simulation",
      "Finance",
      Some("Alpine Data"),
      4,
      Some(HelpLinks.MonteCarlo),
      Some(OperatorIcon("MonteCarlo", Pentagon)),
      Some("A <b>Finance operator</b> that performs a Monte Carlo simulation. " +
        "This can be used for sensitivity analysis, forecasting, or prototype generation.")
    )
  }
}

object MonteCarloUtil {
  val COLUMNS_LOGNORMAL_KEY = "columnsLognormal"
  val COLUMNS_GAUSSIAN_KEY = "columnsGaussian"
  val COLUMNS_POISSON_KEY = "columnsPoisson"
  val NUM_SAMPLES_KEY = "numberOfSamples"

  /**
   * Only the second element of the returned pair is kept; those strings are later used directly as
   * DataFrame column names in select.
   */
  def getColumnsToKeep(parameters: OperatorParameters, key: String): Seq[String] = {
    val columnsWithIndices = parameters.getTabularDatasetSelectedColumns(key)
    columnsWithIndices._2
  }

  // The job writes one double column per fitted column, grouped by distribution in this order.
  def getOutputColumns(columnsWithIndicesGaussian: Seq[String], columnsWithIndicesLogNormal: Seq[String],
                       columnsWithIndicesPoisson: Seq[String]): Seq[ColumnDef] = {
    // Example: Gaussian ["price"], lognormal ["price"], Poisson ["count"] gives price_gaussian,
    // price_lognormal, count_poisson. The suffix keeps names distinct when one column is fitted
    // several ways.
    columnsWithIndicesGaussian.map(column => new ColumnDef(column + "_gaussian", ColumnType.Double)) ++
      columnsWithIndicesLogNormal.map(column => new ColumnDef(column + "_lognormal", ColumnType.Double)) ++
      columnsWithIndicesPoisson.map(column => new ColumnDef(column + "_poisson", ColumnType.Double))
  }
}

class MonteCarloGUINode extends SparkDataFrameGUINode[MonteCarloJob] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    // The NumericOnly filter on all three groups matches the job, which reads each selected value
    // as a Number.
    operatorDialog.addTabularDatasetColumnCheckboxes(
      MonteCarloUtil.COLUMNS_GAUSSIAN_KEY,
      "Columns to Fit Gaussian Distribution",
      ColumnFilter.NumericOnly,
      "gaussian",
      false)

    operatorDialog.addTabularDatasetColumnCheckboxes(
      MonteCarloUtil.COLUMNS_LOGNORMAL_KEY,
      "Columns to Fit Lognormal Distribution",
      ColumnFilter.NumericOnly,
      "lognormal",
      false)

    operatorDialog.addTabularDatasetColumnCheckboxes(
      MonteCarloUtil.COLUMNS_POISSON_KEY,
      "Columns to Fit Poisson Distribution",
      ColumnFilter.NumericOnly,
      "poisson",
      false)

    // The minimum of 1 and default of 100 set the output row count, since every fitted column gets
    // exactly this many draws.
    operatorDialog.addIntegerBox(MonteCarloUtil.NUM_SAMPLES_KEY, "Number of Samples to Draw", 1, Int.MaxValue, 100)

    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog, HdfsStorageFormatType.CSV)
    addStandardSparkOptionsWithStorageLevel(operatorDialog, 5,
      1024, 1024, 1,
      "MEMORY_AND_DISK")
  }

  //Define the output schema of the Monte Carlo operator
  override def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef] = {

    val columnsWithIndicesGaussian = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_GAUSSIAN_KEY)
    val columnsWithIndicesLogNormal = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_LOGNORMAL_KEY)
    val columnsWithIndicesPoisson = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_POISSON_KEY)

    // The schema names the double columns that the job writes.
    MonteCarloUtil.getOutputColumns(columnsWithIndicesGaussian, columnsWithIndicesLogNormal, columnsWithIndicesPoisson)
  }

  // Output to be visualized
  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    // Add the job summary from the addendum to the output.
    val addendum = output.addendum
    var compositeVisualModel = new CompositeVisualModel
    compositeVisualModel.addVisualModel("Output",visualFactory.createTabularDatasetVisualization(output))
    // Shows the value of the last addendum entry as HTML; the job's addendum carries the summary
    // table built from summary_map.
    compositeVisualModel.addVisualModel("Summary",new HtmlVisualModel(addendum.last._2.toString))
    compositeVisualModel
  }
}

class MonteCarloRuntime extends SparkDataFrameRuntime[MonteCarloJob]

class MonteCarloJob extends SparkDataFrameJob {

  /**
   * Returns the simulated DataFrame together with an addendum whose message holds the parameter
   * summary.
   */
  override def transformWithAddendum(params: OperatorParameters, dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils, listener: OperatorListener) = {
    // NOTE: Null data (that is null values or NaNs) need to be taken out before passing to Breeze functions
    // Null data reporting and filtering
    val outputPath = HdfsParameterUtils.getOutputPath(params)
    // The SparkContext is needed later to parallelize the driver-built rows.
    val sc = dataFrame.sqlContext.sparkContext
    var sqlContext = dataFrame.sqlContext

    // Initialize ALL Variables, constants, and RDDs outside the for loops
    val num_samples = params.getIntValue(MonteCarloUtil.NUM_SAMPLES_KEY)
    // The first element is the table header; each fitted column appends one row, so the summary
    // has one row per selected column plus the header.
    var summary_map = scala.collection.mutable.Seq(Seq("<b>Column</b>", "<b>Distribution</b>", "<b>Parameters</b>"))
    // The filtered result is used as a DataFrame (select is called on it), so later steps see only
    // rows kept by the null-data filter.
    val (filteredRDD, badDataMessage) = BadDataReportingUtils.filterNullDataAndReport(dataFrame, params, sparkUtils)

    // Loop over Gaussian columns in data file to fit Gaussian distribution to
    val columnsWithIndicesGaussian = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_GAUSSIAN_KEY)
    // Keyed by input column name; getOrElseUpdate keeps the first draws if a name appeared twice.
    var map_of_draws = scala.collection.mutable.Map[String, Array[Double]]()

    for (column <- columnsWithIndicesGaussian) {
      // takeSample without replacement returns up to 1000 values to the driver, or all of them if
      // the column has fewer. The fixed seed 0 makes the same input give the same fit.
      val col_data: Array[Double] = filteredRDD.select(column).rdd.map(row => row.getAs[Number](0).doubleValue).takeSample(false, 1000, 0L)
      val mu = breeze.stats.mean(col_data)
      val sigma = sqrt(breeze.stats.variance(col_data))

      // Breeze's Gaussian takes a standard deviation, which is why sigma is the square root of the
      // variance.
      val new_draws = new Gaussian(mu, sigma).sample(num_samples).toArray
      map_of_draws.getOrElseUpdate(column, new_draws)
        // The summary reports the variance, not sigma, recomputed from the same sample.
        summary_map :+= Seq(column,"Gaussian", "Mean=" + breeze.stats.mean(col_data) +
          ", Variance=" + breeze.stats.variance(col_data))

    }

    // Loop over LogNormal columns in data file to fit LogNormal distribution to
    val columnsWithIndicesLogNormal = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_LOGNORMAL_KEY)
    var map_of_draws_LogNormal = scala.collection.mutable.Map[String, Array[Double]]()

    for (column <- columnsWithIndicesLogNormal) {
      val col_data: Array[Double] =
        filteredRDD.select(column).rdd.map(row => row.getAs[Number](0).doubleValue).takeSample(false, 1000, 0L)
      // The lognormal is fitted as a normal on the logs. A zero value gives a log of negative
      // infinity and a negative value gives NaN, which then carry into mu and sigma.
      val mu = breeze.stats.mean(col_data.map(x => scala.math.log(x)))
      val sigma = sqrt(breeze.stats.variance(col_data.map(x => scala.math.log(x))))

      // Draw from the normal distribution of the logs and map back to the original scale
      val new_draws = new Gaussian(mu, sigma).sample(num_samples).toArray.map(x => scala.math.exp(x))
      // The summary shows the log-scale parameters, not the mean and variance of the draws.
      map_of_draws_LogNormal.getOrElseUpdate(column, new_draws)
        summary_map :+= Seq(column,"Lognormal", "Log-mean=" + mu +
          ", Log-variance=" + breeze.stats.variance(col_data.map(x => scala.math.log(x))))
    }

    // Loop over Poisson columns in data file to fit Poisson distribution to
    val columnsWithIndicesPoisson = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_POISSON_KEY)
    var map_of_draws_Poisson = scala.collection.mutable.Map[String, Array[Double]]()

    for (column <- columnsWithIndicesPoisson) {
      val col_data: Array[Double] =
        filteredRDD.select(column).rdd.map(row => row.getAs[Number](0).doubleValue).takeSample(false, 1000, 0L)
      // The sample mean is used as lambda; for values 2, 3 and 4 it gives 3.0.
      val lambda = breeze.stats.mean(col_data)
      // Poisson draws are integers; they are converted to Double to fill the double output
      // columns.
      val new_draws = new Poisson(lambda).sample(num_samples).toArray.map(_.toDouble)
      map_of_draws_Poisson.getOrElseUpdate(column, new_draws)
        summary_map :+= Seq(column,"Poisson", "Lambda=" + breeze.stats.mean(col_data))
    }

    //Join Map[String, Array[Double]] to DataFrame
    var df_rdd = Array.ofDim[Double](num_samples, columnsWithIndicesGaussian.length + columnsWithIndicesLogNormal.length  +
      columnsWithIndicesPoisson.length)
    // Fills one row at a time, with ctr walking columns in the getOutputColumns order. With one
    // Gaussian and two Poisson columns, ctr 0 holds the Gaussian draw and ctr 1 and 2 the Poisson
    // draws.
    for(row <- Range(0, num_samples)) {
      var ctr = 0
      for (idx1 <- columnsWithIndicesGaussian.indices) {
        // Every draw array has exactly num_samples entries, so indexing by row stays in range.
        df_rdd(row)(ctr) = map_of_draws(columnsWithIndicesGaussian(idx1))(row)
        ctr += 1
      }
      for (idx2 <- columnsWithIndicesLogNormal.indices) {
        df_rdd(row)(ctr) = map_of_draws_LogNormal(columnsWithIndicesLogNormal(idx2))(row)
        ctr += 1
      }
      for (idx3 <- columnsWithIndicesPoisson.indices) {
        df_rdd(row)(ctr) = map_of_draws_Poisson(columnsWithIndicesPoisson(idx3))(row)
        ctr += 1
      }
    }

    // Each row of doubles becomes a Spark Row in schema column order.
    val df_rdd_inter = for (row <- Range(0, num_samples)) yield Row.fromSeq(df_rdd(row))

    // Output schema: one double column per fitted input column
    val tab_schema = TabularSchema(MonteCarloUtil.getOutputColumns(columnsWithIndicesGaussian, columnsWithIndicesLogNormal,
      columnsWithIndicesPoisson))

    // All rows are built on the driver, then distributed with parallelize's default partitioning
    // and given the schema converted from the tabular one.
    val outputDF = sqlContext.createDataFrame(sc.parallelize(df_rdd_inter), sparkUtils.convertTabularSchemaToSparkSQLSchema(tab_schema))

    // The message puts the parameter table first, then the bad-data report, then where the output
    // was written.
    val message = HtmlTabulator.format(summary_map) + "<br><b>Output</b><br>" +
      badDataMessage + "<br>" +
      AddendumWriter.reportOutputLocation(outputPath, "The simulation results are stored at: ") + "<br>"
    // The visualization later renders this addendum's last entry as the Summary tab.
    val addendum = AddendumWriter.createStandardAddendum(message)

    (outputDF, addendum)
  }

}
